/*
 * A plain stand-in for the instance server and the sign-in and messaging service behind it, which
 * can't be had here. This file draws its pictures with the JDK alone (headless): photos, avatars,
 * captchas, scaled views of photos, and QR codes through the zxing library.
 */
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Random;

import javax.imageio.ImageIO;

class Pictures {

    // Seven segments per digit, bit 0 to 6 = top, upper right, lower right, bottom, lower left,
    // upper left, middle; each as x, y, width, height in a 14 x 26 cell.
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    private static final int[][] SEGMENTS = {
        {2, 0, 10, 3}, {11, 2, 3, 11}, {11, 13, 3, 11}, {2, 23, 10, 3},
        {0, 13, 3, 11}, {0, 2, 3, 11}, {2, 11, 10, 3}
    };

    static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, format, out)) throw new IOException("no writer for " + format);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static BufferedImage read(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    private static Color color(long seed, float brightness) {
        return Color.getHSBColor(new Random(seed).nextFloat(), 0.55f, brightness);
    }

    /** A landscape of two colours and a sun, as a JPEG. */
    static byte[] photo(int w, int h, int seed) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, color(seed, 0.9f), 0, h, color(seed * 31, 0.5f)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 230, 120));
        int r = Math.min(w, h) / 5;
        g.fillOval(w * 2 / 3 - r, h / 3 - r, 2 * r, 2 * r);
        g.setColor(color(seed * 7, 0.35f));
        g.fillRect(0, h * 3 / 4, w, h - h * 3 / 4);
        g.dispose();
        return encode(img, "jpg");
    }

    /** A PX x PX avatar: a disc on a background, both coloured by the peer id. */
    static byte[] avatar(long id, int px) {
        BufferedImage img = new BufferedImage(px, px, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color(id, 0.8f));
        g.fillRect(0, 0, px, px);
        g.setColor(color(id * 13, 0.95f));
        g.fillOval(px / 4, px / 6, px / 2, px / 2);
        g.fillOval(px / 8, px * 2 / 3, px * 3 / 4, px * 2 / 3);
        g.dispose();
        return encode(img, "png");
    }

    /** The answer's digits drawn as segments over a few noise lines, as a PNG. */
    static byte[] captcha(String digits) {
        int scale = 2, cell = 14 + 6;
        BufferedImage img = new BufferedImage(digits.length() * cell * scale + 24, 26 * scale + 24,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(240, 240, 235));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        Random rnd = new Random(digits.hashCode());
        g.setColor(new Color(170, 170, 190));
        for (int i = 0; i < 6; i++) {
            g.drawLine(rnd.nextInt(img.getWidth()), rnd.nextInt(img.getHeight()),
                    rnd.nextInt(img.getWidth()), rnd.nextInt(img.getHeight()));
        }
        g.setColor(new Color(40, 40, 90));
        for (int i = 0; i < digits.length(); i++) {
            int mask = DIGITS[digits.charAt(i) - '0'];
            int x0 = 12 + i * cell * scale, y0 = 8 + rnd.nextInt(9);
            for (int s = 0; s < 7; s++) {
                int[] r = SEGMENTS[s];
                if ((mask & (1 << s)) != 0) g.fillRect(x0 + r[0] * scale, y0 + r[1] * scale, r[2] * scale, r[3] * scale);
            }
        }
        g.dispose();
        return encode(img, "png");
    }

    /** A QR code of the text, about w x h, as a PNG. */
    static byte[] qr(String text, int w, int h) throws WriterException {
        EnumMap<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 1);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        return encode(img, "png");
    }

    /** The image scaled down to fit tw x th (never up), as a PNG for a PNG and else a JPEG. */
    static byte[] fit(byte[] data, String mime, int tw, int th) {
        BufferedImage src = read(data);
        if (src == null) return data;
        double k = Math.min(1.0, Math.min((double) tw / src.getWidth(), (double) th / src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * k)), h = Math.max(1, (int) Math.round(src.getHeight() * k));
        boolean png = "image/png".equals(mime);
        BufferedImage img = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return encode(img, png ? "png" : "jpg");
    }
}
