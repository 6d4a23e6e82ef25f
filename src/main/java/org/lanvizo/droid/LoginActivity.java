/*
 * Runs sign-in against a server picked from a pinged host list or typed as a custom URL, by phone
 * number and code or by a QR code that is polled until confirmed, with captcha and 2FA password
 * steps on the way. Server calls run on worker threads, either one at a time through background or
 * in the QR poll loop. Every reply goes to handleAuth, which posts UI updates and uses showPanel
 * to show exactly one input panel. On success the Api state is saved and MainActivity replaces
 * this screen.
 */
package org.lanvizo.droid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	
	/**
	 * Work for background; it may throw, and background reports the exception on the UI thread.
	 */
	private interface Task {
		void run() throws Exception;
	}
	
	private Api api;
	
	/**
	 * Chooses which request onCaptchaClicked repeats once the captcha is solved: the phone login
	 * or the QR init.
	 */
	private String mode = "phone";   // "phone" или "qr"
	private String phone = "";
	/**
	 * Set only from a need_captcha reply and sent back with the typed captcha text.
	 */
	private String captchaId = "";
	/**
	 * Set from code_sent and replaced by any non-empty hash from a resend or a bad or expired code
	 * reply; resendCode sends it.
	 */
	private String phoneCodeHash = "";
	/**
	 * Cleared on success, on the password step, on every failure shown on the main panel, on
	 * cancel and on destroy, so the poll loop ends after its current sleep.
	 */
	private volatile boolean qrPolling;
	/** Bumped by each polling loop that starts, so an older loop still asleep ends on waking. */
	private volatile int qrLoop;
	
	private View panelMain, panelPhone, panelCaptcha, panelCode, panelPassword, panelQr, currentPanel;
	private TextView textStatus, textTitle;
	private EditText editInstance, editInstancePassword, editPhone, editCaptcha, editCode, editPassword;
	private ImageView imgCaptcha, imgQr;
	
	/**
	 * Read and written only on the UI thread; while true, background drops new tasks, so repeated
	 * taps start no second request.
	 */
	private boolean busy;
	/**
	 * Language in force at creation; onResume compares it with the current one.
	 */
	private String appliedLang;
	
	private Spinner spinInstances;
	private ArrayAdapter<String> instanceAdapter;
	private boolean[] hostHttps;
	private ArrayList<String> instanceLabels;
	/**
	 * Sized one past the host count, so the custom row has a slot too; that slot's ping stays
	 * empty, so its colour is never drawn.
	 */
	private int[] instanceColors;
	private String[] instancePing;
	
	/**
	 * Lets threads that finish after the activity is gone skip their UI work.
	 */
	private volatile boolean destroyed;
	/**
	 * QR text of the image on screen; an equal text skips fetching the image again.
	 */
	private volatile String lastQrText = "";
	/**
	 * Starting values until onCreate measures the display.
	 */
	private int qrSize = 240, shortSide = 320;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Lang.apply(this);
		appliedLang = Lang.get(this);
		
		api = Api.load(this);
		// An existing session skips this screen before any layout is set, so the view fields stay
		// null on that path.
		if (api.isLoggedIn()) {
			startMain();
			return;
		}
		
		setContentView(R.layout.login);
		setupHeader(true);
		
		panelMain = findViewById(R.id.panelMain);
		panelPhone = findViewById(R.id.panelPhone);
		panelCaptcha = findViewById(R.id.panelCaptcha);
		panelCode = findViewById(R.id.panelCode);
		panelPassword = findViewById(R.id.panelPassword);
		panelQr = findViewById(R.id.panelQr);
		
		textStatus = (TextView) findViewById(R.id.textStatus);
		textTitle = (TextView) findViewById(R.id.textTitle);
		editInstance = (EditText) findViewById(R.id.editInstance);
		editInstancePassword = (EditText) findViewById(R.id.editInstancePassword);
		editPhone = (EditText) findViewById(R.id.editPhone);
		editCaptcha = (EditText) findViewById(R.id.editCaptcha);
		editCode = (EditText) findViewById(R.id.editCode);
		editPassword = (EditText) findViewById(R.id.editPassword);
		imgCaptcha = (ImageView) findViewById(R.id.imgCaptcha);
		imgQr = (ImageView) findViewById(R.id.imgQr);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// qrSize becomes three quarters of the short side, capped so the margin from Ui.px(this,
		// 24) still fits; with a 480 px short side the three-quarter bound gives 360 unless the
		// margin cap is smaller.
		shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		qrSize = Math.min(shortSide * 3 / 4, shortSide - Ui.px(this, 24));
		
		setupInstances();
		// Must follow setupInstances, which loads the saved base URL into the spinner, so both
		// saved values show together.
		editInstancePassword.setText(api.getInstancePassword());
		
		((Button) findViewById(R.id.btnPhone)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setStatus("", false);
				showPanel(panelPhone);
				editPhone.requestFocus();
			}
		});
		((Button) findViewById(R.id.btnPhoneGo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				onPhoneClicked();
			}
		});
		((Button) findViewById(R.id.btnQr)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onQrClicked();
			}
		});
		((Button) findViewById(R.id.btnCaptcha)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				onCaptchaClicked();
			}
		});
		((Button) findViewById(R.id.btnCode)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				onCodeClicked();
			}
		});
		((Button) findViewById(R.id.btnResend)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onResendClicked();
			}
		});
		((TextView) findViewById(R.id.textCodeToQr)).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches to QR without the busy or instance checks of onQrClicked; the
					// instance last applied stays in use.
					mode = "qr";
					callInitQr(null, null);
				}
			});
		((Button) findViewById(R.id.btnPassword)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				onPasswordClicked();
			}
		});
		((Button) findViewById(R.id.btnQrCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopQr();
				showPanel(panelMain);
			}
		});
		
		showPanel(panelMain);
	}
	
	@Override
	protected void onDestroy() {
		destroyed = true;
		qrPolling = false;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// Back on any sub-panel returns to the main panel and ends QR polling instead of leaving
		// the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentPanel != null && currentPanel != panelMain) {
			stopQr();
			showPanel(panelMain);
			return true;
		}
		// Back on the main panel goes to WelcomeActivity and closes this one.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentPanel == panelMain) {
			startActivity(new Intent(this, WelcomeActivity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, e);
	}
	
	private void onPhoneClicked() {
		// applyInstance stores the chosen URL and instance password first, so a missing server
		// stops here with an error.
		if (busy || !applyInstance()) return;
		
		String p = editPhone.getText().toString().trim();
		if (p.length() == 0) {
			setStatus(getString(R.string.err_no_phone), true);
			return;
		}
		
		mode = "phone";
		phone = p;
		// Null captcha values mean a first attempt; onCaptchaClicked repeats the call with the
		// solved values.
		callPhoneLogin(null, null);
	}
	
	private void onQrClicked() {
		if (busy || !applyInstance()) return;
		
		mode = "qr";
		callInitQr(null, null);
	}
	
	private void onCaptchaClicked() {
		String key = editCaptcha.getText().toString().trim();
		if ("phone".equals(mode)) callPhoneLogin(captchaId, key);
		else callInitQr(captchaId, key);
	}
	
	private void onCodeClicked() {
		// No busy check is needed here; background drops the task while another runs.
		final String code = editCode.getText().toString().trim();
		
		background(new Task() {
			public void run() throws Exception {
				handleAuth(api.call("completePhoneLogin", "code", code));
			}
		});
	}
	
	private void onResendClicked() {
		background(new Task() {
			public void run() throws Exception {
				// The answer's new hash replaces the old one, which the next resend could not use.
				final String hash =
					Api.str(api.call("resendCode", "phone", phone, "hash", phoneCodeHash),
						"phone_code_hash");
				runOnUiThread(new Runnable() {
					public void run() {
						if (hash.length() > 0) phoneCodeHash = hash;
						setStatus(getString(R.string.code_resent), false);
					}
				});
			}
		});
	}
	
	private void onPasswordClicked() {
		final String pw = editPassword.getText().toString();
		
		background(new Task() {
			public void run() throws Exception {
				handleAuth(api.call("complete2faLogin", "password", pw));
			}
		});
	}
	
	private boolean applyInstance() {
		int i = spinInstances.getSelectedItemPosition();
		// Position n, one past the hosts, is the custom row that uses the typed URL; a host row
		// takes the scheme its last ping found; any other position, such as none selected, clears
		// the URL so the check below fails.
		if (i == Instances.HOSTS.length) {
			api.setBaseUrl(editInstance.getText().toString());
		} else if (i >= 0 && i < Instances.HOSTS.length) {
			api.setBaseUrl(Instances.urlFor(Instances.HOSTS[i], hostHttps[i]));
		} else {
			api.setBaseUrl("");
		}
		// The instance password is stored even when the URL turns out empty.
		api.setInstancePassword(editInstancePassword.getText().toString());
		
		if (api.getBaseUrl().length() == 0) {
			setStatus(getString(R.string.err_no_instance), true);
			return false;
		}
		return true;
	}
	
	private void setupInstances() {
		spinInstances = (Spinner) findViewById(R.id.spinInstances);
		// Builds the adapter data, restores the saved server as the selection and starts the first
		// ping round.
		final int n = Instances.HOSTS.length;
		hostHttps = new boolean[n];
		instanceColors = new int[n + 1];
		instancePing = new String[n + 1];
		
		instanceLabels = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			instanceLabels.add(Instances.HOSTS[i]);
			instancePing[i] = "";
			instanceColors[i] = getResources().getColor(R.color.ping_pending);
		}
		// The final row is the custom-URL entry, whose index equals the host count.
		instanceLabels.add(getString(R.string.instance_custom));
		instancePing[n] = "";
		
		instanceAdapter =
			new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, instanceLabels) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					styleInstanceRow((TextView) v, position);
					return v;
				}
				
				@Override
				public View getDropDownView(int position, View convertView, ViewGroup parent) {
					View v = super.getDropDownView(position, convertView, parent);
					styleInstanceRow((TextView) v, position);
					return v;
				}
			};
		instanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinInstances.setAdapter(instanceAdapter);
		
		String saved = api.getBaseUrl();
		String savedHost = saved;
		if (savedHost.startsWith("http://")) {
			savedHost = savedHost.substring(7);
		} else if (savedHost.startsWith("https://")) {
			savedHost = savedHost.substring(8);
		}
		if (savedHost.endsWith("/")) savedHost = savedHost.substring(0, savedHost.length() - 1);
		
		int sel = 0;
		boolean custom = false;
		boolean found = false;
		// If several hosts match, the last one wins; with no saved URL the first host is selected.
		for (int i = 0; i < n; i++) {
			if (Instances.HOSTS[i].equals(savedHost)) {
				sel = i;
				found = true;
			}
		}
		editInstance.setText("http://");
		if (!found && saved.length() > 0) {
			custom = true;
			sel = n;
			editInstance.setText(saved);
		}
		spinInstances.setSelection(sel);
		editInstance.setVisibility(custom ? View.VISIBLE : View.GONE);
		
		spinInstances.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The URL field is shown only while the custom row is selected.
				editInstance.setVisibility(position == n ? View.VISIBLE : View.GONE);
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		((TextView) findViewById(R.id.textRecheck)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPing();
			}
		});
		
		startPing();
	}
	
	/**
	 * Starts one thread per host, and each reply is applied on the UI thread; a recheck first
	 * resets every row to an ellipsis in the pending colour.
	 */
	private void startPing() {
		for (int i = 0; i < Instances.HOSTS.length; i++) {
			final int idx = i;
			setInstancePing(idx, "\u2026", getResources().getColor(R.color.ping_pending));
			new Thread(new Runnable() {
				public void run() {
					final Ping.Result r = Ping.run(Instances.HOSTS[idx]);
					runOnUiThread(new Runnable() {
						public void run() {
							if (destroyed) return;
							// Stores the scheme the ping found, so applyInstance builds an https
							// URL when it was seen.
							hostHttps[idx] = r.https;
							showPing(idx, r.ms, r.https);
						}
					});
				}
			}).start();
		}
	}
	
	private void showPing(int i, int ms, boolean https) {
		// A negative time means the host did not answer. Otherwise under 300 ms is good, under
		// 1000 mid and slower is slow, so 450 ms with HTTPS reads as 450, the ping_ms text and
		// "HTTPS" in the mid colour.
		if (ms < 0) {
			setInstancePing(i, getString(R.string.ping_offline),
				getResources().getColor(R.color.ping_bad));
		} else {
			int color =
				getResources().getColor(ms < 300 ? R.color.ping_good :
					ms < 1000 ? R.color.ping_mid : R.color.ping_slow);
			setInstancePing(i, ms + " " + getString(R.string.ping_ms) + (https ? "   HTTPS" : ""),
				color);
		}
	}
	
	private void setInstancePing(int i, String text, int color) {
		instancePing[i] = text;
		instanceColors[i] = color;
		// Makes the spinner redraw its rows with the new text and colour.
		instanceAdapter.notifyDataSetChanged();
	}
	
	private void styleInstanceRow(TextView tv, int position) {
		String host = instanceLabels.get(position);
		String ping = instancePing[position];
		tv.setTextColor(getResources().getColor(R.color.instance_text));
		if (ping.length() == 0) {
			tv.setText(host);
			return;
		}
		// Only the ping part is coloured: the span starts after the host and the three spaces, so
		// a 10-character host colours from index 13 to the end.
		String full = host + "   " + ping;
		SpannableStringBuilder sb = new SpannableStringBuilder(full);
		sb.setSpan(new ForegroundColorSpan(instanceColors[position]), host.length() + 3,
			sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(sb);
	}
	
	private void callPhoneLogin(final String cid, final String ckey) {
		background(new Task() {
			public void run() throws Exception {
				handleAuth(api.call("phoneLogin", "phone", phone, "captcha_id", cid, "captcha_key",
					ckey));
			}
		});
	}
	
	private void callInitQr(final String cid, final String ckey) {
		background(new Task() {
			public void run() throws Exception {
				handleAuth(api.call("initLogin", "qr", "1", "captcha_id", cid, "captcha_key", ckey));
			}
		});
	}
	
	/**
	 * Runs on a worker thread: the captcha and QR images are fetched here, and each UI change is
	 * posted with runOnUiThread. A non-empty user field is stored whatever the result.
	 */
	private void handleAuth(JSONObject o) throws Exception {
		String u = Api.str(o, "user");
		if (u.length() > 0) api.setUser(u);
		String res = Api.str(o, "res");
		String message = Api.str(o, "message");
		
		if ("1".equals(res)) {
			// Stops the poll loop before the switch, so a late poll does not act after sign-in.
			qrPolling = false;
			runOnUiThread(new Runnable() {
				public void run() {
					api.save(LoginActivity.this);
					startMain();
				}
			});
			
		} else if ("need_captcha".equals(res)) {
			final String id = Api.str(o, "captcha_id");
			// The captcha image is downloaded and scaled here, off the UI thread, before the
			// captcha panel appears.
			final Bitmap bmp =
				fitCaptcha(decode(api.fetch("api.php?v=12&method=getCaptchaImg&captcha_id="
						+ Api.enc(id))));
			runOnUiThread(new Runnable() {
				public void run() {
					captchaId = id;
					showImage(imgCaptcha, bmp);
					editCaptcha.setText("");
					setStatus("", false);
					showPanel(panelCaptcha);
				}
			});
			
		} else if ("code_sent".equals(res)) {
			final String hash = Api.str(o, "phone_code_hash");
			runOnUiThread(new Runnable() {
				public void run() {
					phoneCodeHash = hash;
					editCode.setText("");
					setStatus("", false);
					showPanel(panelCode);
				}
			});
			
		} else if ("qr".equals(res)) {
			// Also reached from the poll loop, so a poll that gets a new QR text brings a new
			// image.
			showQr(Api.str(o, "text"));
			
		} else if ("password".equals(res)) {
			// Stops polling, since the next step needs the typed password.
			qrPolling = false;
			runOnUiThread(new Runnable() {
				public void run() {
					editPassword.setText("");
					setStatus("", false);
					showPanel(panelPassword);
				}
			});
			
		} else if ("phone_code_invalid".equals(res) || "phone_code_expired".equals(res)) {
			final String hash = Api.str(o, "phone_code_hash");
			final String text =
				getString("phone_code_invalid".equals(res) ? R.string.err_code_invalid
						: R.string.err_code_expired);
			runOnUiThread(new Runnable() {
				public void run() {
					// An empty hash in the reply keeps the one already held.
					if (hash.length() > 0) phoneCodeHash = hash;
					editCode.setText("");
					setStatus(text, true);
					showPanel(panelCode);
				}
			});
			
		} else if ("auth_restart".equals(res)) {
			failToMain(getString(R.string.err_auth_restart));
			
		} else if ("phone_number_invalid".equals(res)) {
			runOnUiThread(new Runnable() {
				public void run() {
					setStatus(getString(R.string.err_phone_invalid), true);
					showPanel(panelPhone);
				}
			});
			
		} else if ("no_password".equals(res)) {
			failToMain(getString(R.string.err_no_password));
			
		} else if ("need_signup".equals(res)) {
			failToMain(getString(R.string.err_need_signup));
			
		} else if ("exception".equals(res)) {
			failToMain(getString(R.string.err_server)
				+ (message.length() > 0 ? ": " + message : ""));
			
		} else {
			// Any result not handled above ends on the main panel showing the raw result value.
			failToMain(getString(R.string.err_unknown_res) + ": " + res);
		}
	}
	
	private void failToMain(final String text) {
		// Each failure on the main panel also ends QR polling.
		qrPolling = false;
		runOnUiThread(new Runnable() {
			public void run() {
				setStatus(text, true);
				showPanel(panelMain);
			}
		});
	}
	
	private void showQr(String text) throws Exception {
		// An empty QR text throws; the message is not one translate knows, so the localized text
		// is shown as is.
		if (text.length() == 0) throw new Api.ApiException(getString(R.string.err_unknown_res));
		if (!text.equals(lastQrText)) {
			// The server draws the image at qrSize square; fitQr still scales it if the size sent
			// back differs.
			final Bitmap bmp = fitQr(decode(api.fetch("qrcode.php?t=" + Api.enc(text) + "&tw="
					+ qrSize + "&th=" + qrSize)));
			lastQrText = text;
			runOnUiThread(new Runnable() {
				public void run() {
					showImage(imgQr, bmp);
				}
			});
		}
		runOnUiThread(new Runnable() {
			public void run() {
				setStatus("", false);
				showPanel(panelQr);
			}
		});
		// No-op when a loop is already running, so repeated qr replies keep a single poller.
		startQrPolling();
	}
	
	private void startQrPolling() {
		if (qrPolling) return;
		qrPolling = true;
		// The token stays with this thread; once another loop starts, this one's checks fail and
		// it returns.
		final int loop = ++qrLoop;
		new Thread(new Runnable() {
			public void run() {
				while (qrPolling && !destroyed) {
					try {
						// Waits three seconds before each call, including the first, since the QR
						// reply that started the loop is already on screen.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						return;
					}
					if (!qrPolling || loop != qrLoop || destroyed) return;
					try {
						JSONObject o = api.call("qrLogin");
						// Checked again after the call, so an answer that comes after a cancel or
						// a newer loop is dropped.
						if (!qrPolling || loop != qrLoop) return;
						handleAuth(o);
					} catch (final Exception e) {
						// Errors are shown but do not end the loop; it keeps polling while
						// qrPolling holds.
						runOnUiThread(new Runnable() {
							public void run() {
								if (qrPolling && loop == qrLoop) showError(e);
							}
						});
					}
				}
			}
		}).start();
	}
	
	private void stopQr() {
		qrPolling = false;
		// Clearing the remembered text makes the next QR reply download its image again.
		lastQrText = "";
	}
	
	private void background(final Task task) {
		if (busy) return;
		busy = true;
		setStatus(getString(R.string.wait), false);
		
		new Thread(new Runnable() {
			public void run() {
				Exception err = null;
				try {
					task.run();
				} catch (Exception e) {
					err = e;
				}
				final Exception fe = err;
				// Posted after any UI updates the task posted itself, so busy is cleared only
				// after they have run.
				runOnUiThread(new Runnable() {
					public void run() {
						busy = false;
						if (fe != null) showError(fe);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Each action button is shown only with its panel, and the captcha panel alone gets its own
	 * title.
	 */
	private void showPanel(View p) {
		panelMain.setVisibility(View.GONE);
		panelPhone.setVisibility(View.GONE);
		panelCaptcha.setVisibility(View.GONE);
		panelCode.setVisibility(View.GONE);
		panelPassword.setVisibility(View.GONE);
		panelQr.setVisibility(View.GONE);
		p.setVisibility(View.VISIBLE);
		currentPanel = p;
		findViewById(R.id.btnPhoneGo).setVisibility(p == panelPhone ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnCaptcha).setVisibility(p == panelCaptcha ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnCode).setVisibility(p == panelCode ? View.VISIBLE : View.GONE);
		findViewById(R.id.btnPassword).setVisibility(p == panelPassword ? View.VISIBLE : View.GONE);
		textTitle.setText(p == panelCaptcha ? R.string.captcha_title : R.string.login_title);
	}
	
	private void setStatus(String text, boolean error) {
		// ARGB colours: light red for errors, grey for progress; empty or null text hides the
		// status line.
		textStatus.setTextColor(error ? 0xFFFF8080 : 0xFFAAAAAA);
		textStatus.setText(text);
		textStatus.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}
	
	private void hideKeyboard() {
		InputMethodManager imm =
			(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) return;
		View f = getCurrentFocus();
		// With nothing focused, the barGo view gives the window token instead.
		imm.hideSoftInputFromWindow((f != null ? f : findViewById(R.id.barGo)).getWindowToken(), 0);
	}
	
	private void showError(Exception e) {
		String m;
		// Server errors arrive as ApiException and go through translate; I/O failures get the
		// network prefix; anything else shows its toString.
		if (e instanceof Api.ApiException) {
			m = translate(e.getMessage());
		} else if (e instanceof IOException) {
			m = getString(R.string.err_network) + ": " + e;
		} else {
			m = String.valueOf(e);
		}
		setStatus(m, true);
	}
	
	/**
	 * Maps known English server messages to local strings; other messages pass through unchanged,
	 * and a null or empty one becomes the generic error.
	 */
	private String translate(String m) {
		if (m == null || m.length() == 0) return getString(R.string.err_unknown);
		if (m.equals("Instance password is required")) return getString(R.string.err_ipw_required);
		if (m.equals("Wrong instance password")) return getString(R.string.err_ipw_wrong);
		if (m.equals("API is disabled")) return getString(R.string.err_api_disabled);
		if (m.equals("Login API is disabled")) return getString(R.string.err_login_disabled);
		if (m.equals("Unsupported API version")) return getString(R.string.err_version);
		return m;
	}
	
	private Bitmap fitCaptcha(Bitmap b) {
		int inner = shortSide - Ui.px(this, 24);
		// Small captchas grow to three quarters of the short side, and all are capped at the inner
		// width: with a 480 px short side a 200 px wide image is aimed at 360 px.
		int target = Math.min(inner, Math.max(b.getWidth(), shortSide * 3 / 4));
		return resize(b, target, true);
	}
	
	private Bitmap fitQr(Bitmap b) {
		int w = b.getWidth();
		// Larger images are scaled down smoothly to qrSize. Smaller ones grow by the largest whole
		// multiple that fits, without filtering, to keep module edges sharp: with qrSize 360 a 100
		// px image becomes 300 px.
		if (w >= qrSize) return w == qrSize ? b : resize(b, qrSize, true);
		int k = Math.max(1, qrSize / w);
		return resize(b, w * k, false);
	}
	
	private Bitmap resize(Bitmap b, int w, boolean smooth) {
		int bw = b.getWidth(), bh = b.getHeight();
		// A non-positive target, an empty source or an equal width returns the bitmap untouched.
		if (w <= 0 || bw <= 0 || bw == w) return b;
		// Height keeps the aspect ratio and is at least 1: a 200x80 image resized to width 360
		// becomes 360x144.
		int h = Math.max(1, Math.round((float) bh * w / bw));
		try {
			return Bitmap.createScaledBitmap(b, w, h, smooth);
		} catch (OutOfMemoryError e) {
			return b;
		}
	}
	
	private void showImage(ImageView iv, Bitmap b) {
		// The view is sized to the bitmap plus its padding and drawn with FIT_XY, so the image
		// appears at its exact pixel size, centred.
		LinearLayout.LayoutParams lp =
			new LinearLayout.LayoutParams(b.getWidth() + iv.getPaddingLeft()
					+ iv.getPaddingRight(), b.getHeight() + iv.getPaddingTop()
					+ iv.getPaddingBottom());
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		iv.setLayoutParams(lp);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageBitmap(b);
	}
	
	private Bitmap decode(byte[] data) throws Api.ApiException {
		// A null from BitmapFactory means the bytes were not an image; it becomes an ApiException
		// so showError reports it.
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (b == null) throw new Api.ApiException(getString(R.string.err_bad_image));
		return b;
	}
	
	private void startMain() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing keeps Back from returning to the login screen.
		finish();
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public boolean onCreateOptionsMenu(Menu menu) {
		return AppMenu.create(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return AppMenu.select(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// If the app language changed while this screen was away, Lang.restart runs so the new
		// language takes effect.
		if (appliedLang != null && !appliedLang.equals(Lang.get(this))) Lang.restart(this);
	}
}
