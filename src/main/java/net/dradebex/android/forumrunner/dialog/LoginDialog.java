/*
 * Builds a dialog that does one of three things: confirms a logout, collects a username and
 * password, or, in forum mode, collects only a password and hands it to a caller's listener. Login
 * and logout post a form with a cmd parameter to the forum's /forumrunner/request.php, using the
 * application's cookie store. The HTTP handler passes the response string to processResponse,
 * which dismisses the progress dialog opened before the request. It then parses the JSON reply,
 * updates the application and DataManager, and broadcasts the outcome. Credentials are written to
 * DataManager before login is sent and are cleared again when it fails.
 */
package net.dradebex.android.forumrunner.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.text.MessageFormat;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.MD5;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class LoginDialog extends AlertDialog {
    private static final int MODE_LOGIN = 1;
    private static final int MODE_LOGOUT = 2;
    private Context context;
    /**
     * Progress dialog opened by onLogin or onLogout. processResponse dismisses it unconditionally,
     * so it must only be called after one of those has run.
     */
    private ProgressDialog dialog;
    private OnLoginListener onLoginListener;
    private boolean forumLogin;
    /**
     * Static and reassigned by every constructor, so all instances share the application object of
     * the most recently built dialog; the click handlers and processResponse read it later.
     */
    private static volatile ForumRunnerApplication mainApp;

    /**
     * Plain login/logout dialog: forum mode is off and there is no listener, because only forum
     * mode uses one.
     */
    public LoginDialog(Context context) {
        this(context, false, null);
    }

    public LoginDialog(Context context, boolean forum, OnLoginListener onLoginListener) {
        super(context);
        this.context = context;
        mainApp = (ForumRunnerApplication) context.getApplicationContext();

        // Outside forum mode, the saved logged-in flag picks the content: a logout confirmation
        // when logged in, otherwise the username and password form.
        if (!forum) {
            if (DataManager.getInstance(mainApp).getLoggedIn()) {
                setMessage(context.getString(R.string.verifylogout));
                setButton(DialogInterface.BUTTON_POSITIVE,
                        context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onLogout();
                    }
                });
            } else {
                setTitle(R.string.login);
                final View loginDialogView = LayoutInflater.from(context).inflate(R.layout.logindialog, null);

                setView(loginDialogView);

                setButton(DialogInterface.BUTTON_POSITIVE,
                        context.getString(R.string.login), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String username = ((EditText) loginDialogView.findViewById(R.id.username_edit)).getText().toString();
                        String password = ((EditText) loginDialogView.findViewById(R.id.password_edit)).getText().toString();
                        onLogin(username, password);
                    }
                });
                setButton(DialogInterface.BUTTON_NEUTRAL,
                        context.getString(R.string.Register), new OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
                        // A registration path is appended to the forum URL when isVB() or
                        // isPHPBB() holds; for any other forum the bare forum URL is opened.
                        String url = mainApp.getForumData().get("forumURL");
                        if (mainApp.isVB()) {
                            url += "/register.php" ;
                        } else if (mainApp.isPHPBB()) {
                            url += "/ucp.php?mode=register";
                        }

                        Uri uri = Uri.parse(url);
                        Context context = ((AlertDialog) dialog).getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Tags the browser intent with this package name so the browser can reuse
                        // one window for links coming from this app.
                        intent.putExtra("com.android.browser.application_id",
                                context.getPackageName());

                        context.startActivity(intent);
					}

                });
            }
        } else {
            // Forum mode reuses the login layout but hides the username row. No request is made
            // here; the password goes only to the listener.
            setTitle(R.string.forumpassword);
            final View loginDialogView = LayoutInflater.from(context).inflate(R.layout.logindialog, null);

            setView(loginDialogView);
            setButton(DialogInterface.BUTTON_POSITIVE,
                    context.getString(R.string.login), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String password = ((EditText) loginDialogView.findViewById(R.id.password_edit)).getText().toString();
                    // Runs on click, after the constructor has finished, so forum mode needs a
                    // non-null listener to be passed in.
                    onLoginListener.onLogin(password);
                }
            });

            loginDialogView.findViewById(R.id.username_view).setVisibility(View.GONE);
            loginDialogView.findViewById(R.id.username_edit).setVisibility(View.GONE);
        }

        // Cancel does nothing itself; AlertDialog closes the dialog after any button click.
        setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* User clicked cancel */
            }
        });

        this.onLoginListener = onLoginListener;
    }

    private void onLogin(String username, String password) {
		// Only DID_SUCCEED messages reach processResponse; any other message is ignored.
		Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case HttpConnection.DID_SUCCEED:
                    processResponse(MODE_LOGIN, (String) msg.obj);
                    break;
                }
            }
        };

        dialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true);
    	HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);

        // Credentials are stored before the server answers so later requests can use them.
        // processResponse clears all three if the login is refused or the reply cannot be parsed.
        DataManager.getInstance(mainApp).setUsername(username);
        DataManager.getInstance(mainApp).setMd5Password(MD5.md5(password));

        request.addParam("cmd", "login");
        request.addParam("username", DataManager.getInstance(mainApp).getUsername());

        // The push account name and the branding flag ("1" or "0") are sent only when push is in
        // use, verified and has a username.
        if (mainApp.usingPush && mainApp.pushVerified && mainApp.pushUsername != null) {
            request.addParam("fr_username", mainApp.pushUsername);
            request.addParam("fr_b", Branding.IS_BRANDED ? "1" : "0");
        }

        DataManager.getInstance(mainApp).setPtPassword(password);
        request.addParam("password", password);

        request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }

    private void onLogout() {
		Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case HttpConnection.DID_SUCCEED:
                    processResponse(MODE_LOGOUT, (String) msg.obj);
                    break;
                }
            }
        };
        dialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true);
    	HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);

        request.addParam("cmd", "logout");
        request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
    }

    /**
     * Handles the reply for either mode. The JSON object's boolean success chooses between
     * applying the result and showing the server's message. Any exception, such as a missing key
     * or a non-JSON body, ends in the catch block.
     */
    public void processResponse(int type, String response) {
        dialog.dismiss();

        try {
            JSONObject json = new JSONObject(response);

            if(json.getBoolean("success")) {
                boolean sendStateChanged = true;
                switch (type) {
                    case MODE_LOGIN:
                        // When the reply names the user, that name replaces the typed one and is
                        // what the toast shows.
                        if (json.getJSONObject("data").has("username")) {
                            DataManager.getInstance(mainApp).setUsername(json.getJSONObject("data").getString("username"));
                        }

                        // Missing cms and cms_section keys leave the defaults false and 0, and ads
                        // defaults to 0 through optInt. The keys p and v are required, so a
                        // missing one throws into the catch block.
                        boolean useCMS = false;
                        int cmsSectionID = 0;

                        if (json.getJSONObject("data").has("cms")) {
                            useCMS = json.getJSONObject("data").getBoolean("cms");
                        }

                        if (json.getJSONObject("data").has("cms_section")) {
                            cmsSectionID = json.getJSONObject("data").getInt("cms_section");
                        }

                        mainApp.doLogin(json.getJSONObject("data").getString("p"), json.getJSONObject("data").getString("v"), json.optInt("ads", 0), useCMS, cmsSectionID);
                        Toast.makeText(mainApp, MessageFormat.format(mainApp.getString(R.string.loggedin), DataManager.getInstance(mainApp).getUsername()), Toast.LENGTH_LONG).show();
                        break;

                    case MODE_LOGOUT:
                        mainApp.doLogout(true);
                        Toast.makeText(mainApp, mainApp.getString(R.string.loggedout), Toast.LENGTH_LONG).show();
                        // When the reply's requires_authentication is true, logout broadcasts
                        // B_EXIT_FORUM instead of the login-state change.
                        if (json.getJSONObject("data").getBoolean("requires_authentication")) {
                            mainApp.sendBroadcast(new Intent(ForumRunnerApplication.B_EXIT_FORUM));
                            sendStateChanged = false;
                        }
                        break;
                }
                if (sendStateChanged)
                    mainApp.sendBroadcast(new Intent(ForumRunnerApplication.B_LOGIN_STATE_CHANGED));

            } else {
                // A refused request clears the credentials stored by onLogin and shows the
                // server's message. A missing message key throws into the catch block instead.
                DataManager.getInstance(mainApp).setUsername(null);
                DataManager.getInstance(mainApp).setMd5Password(null);
                DataManager.getInstance(mainApp).setPtPassword(null);

                new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setPositiveButton(R.string.ok, null)
                    .setMessage(json.getString("message"))
                    .show();
            }
        } catch (Exception e) {
            DataManager.getInstance(mainApp).setUsername(null);
            DataManager.getInstance(mainApp).setMd5Password(null);
            DataManager.getInstance(mainApp).setPtPassword(null);

            // The request URL and the raw response are attached to a silent error report before
            // the user sees a generic parse error.
            ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
            ErrorReporter.getInstance().addCustomData("BADJSON", response);
            ErrorReporter.getInstance().handleSilentException(e);


            new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setPositiveButton(R.string.ok, null)
                .setMessage(context.getString(R.string.parseerror))
                .show();
            e.printStackTrace();
        }
    }

    /**
     * Receives the password typed in forum mode.
     */
    public interface OnLoginListener {
        public void onLogin(String password);
    }

}
