/*
 * Bundles what screens share. Preferences and colors are cached per Session, while the database
 * helper and the Retrofit API are process-wide. Screens call initSession before inflating, then
 * use updateData to refresh the stored data, newIntent to turn an IntentData type into a fragment,
 * activity or outside app, and setWarning, toasts and the contact dialog for feedback. The two
 * running calls are remembered so destroySession can cancel them, and answers that arrive while
 * the activity is finishing are ignored. Much of the view code works only when the context is an
 * Activity or FragmentActivity.
 */
package com.calvoria.helpers.session;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvoria.activity.HomeActivity;
import com.calvoria.activity.HomeDrawerActivity;
import com.calvoria.activity.ViewActivity;
import com.calvoria.api.ApiInterface;
import com.calvoria.api.ServerRequest;
import com.calvoria.api.ServerResponse;
import com.calvoria.fragments.ClientsFragment;
import com.calvoria.fragments.HomeDrawerFragment;
import com.calvoria.fragments.HomeFragment;
import com.calvoria.fragments.ItemsFragment;
import com.calvoria.fragments.OverViewFragment;
import com.calvoria.fragments.PortfolioFragment;
import com.calvoria.fragments.ProductsFragment;
import com.calvoria.fragments.ServicesFragment;
import com.calvoria.fragments.SocialFragment;
import com.calvoria.fragments.TeamFragment;
import com.calvoria.fragments.TestimonialFragment;
import com.calvoria.helpers.utilities.ColorUtil;
import com.calvoria.helpers.utilities.Drawables;
import com.calvoria.models.IntentData;
import com.calvoria.models.MiscData;
import com.calvoria.models.User;
import com.piegypt.app.R;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * What every screen shares: settings, local data, the server API, language, navigation
 * (IntentData types, see shared DESIGN.md), the warning view, the contact form and outside
 * intents. Screens each make their own Session; what a screen shows lives in its views.
 */
public class Session {
    private static final String TAG = "Session";

    /**
     * Shared by all sessions. apiUrl records which base URL built the client, so a different
     * api_url string rebuilds it.
     */
    private static ApiInterface api;
    private static String apiUrl;

    private final Context context;
    private Preferences preferences;
    private ColorUtil colorUtil;
    /**
     * Kept so that a repeated updateData and destroySession can cancel the earlier update call.
     */
    private Call<ServerResponse> updateCall;
    /**
     * Only the latest contact call is kept; destroySession cancels that one.
     */
    private Call<ServerResponse> contactCall;

    public Session(Context context) {
        this.context = context;
    }

    public Preferences pref() {
        // Created on first use, then reused for the life of this Session.
        if (preferences == null) {
            preferences = new Preferences(context);
        }
        return preferences;
    }

    public Database q() {
        // No caching here, because Database.getInstance already returns the shared helper.
        return Database.getInstance(context);
    }

    public ColorUtil color() {
        if (colorUtil == null) {
            colorUtil = ColorUtil.getInstance(context);
        }
        return colorUtil;
    }

    /** The server API; callbacks run on the main thread. */
    public ApiInterface api() {
        String url = context.getString(R.string.api_url);
        // Locking on the class keeps the two static fields in step, so api always matches apiUrl.
        synchronized (Session.class) {
            if (api == null || !url.equals(apiUrl)) {
                api = new Retrofit.Builder()
                        .baseUrl(url)
                        .addConverterFactory(GsonConverterFactory.create())
                        .callbackExecutor(r -> new Handler(Looper.getMainLooper()).post(r))
                        .build()
                        .create(ApiInterface.class);
                apiUrl = url;
            }
            return api;
        }
    }

    public Picasso imgLoader() {
        return Picasso.with(context);
    }

    public User getUserInfo() {
        // Built fresh on each call, so it carries the language and token stored at that moment.
        return new User(pref().getLang(), pref().getToken());
    }

    /** Call from onCreate before setContentView. */
    public void initSession() {
        // Only the language is applied here; views inflated before this call keep the old
        // language.
        displayLang();
    }

    /** Cancels the calls this session started. */
    public void destroySession() {
        // Cancelled calls still reach onFailure, where the isCanceled check keeps them from
        // showing a warning or toast.
        if (updateCall != null) {
            updateCall.cancel();
        }
        if (contactCall != null) {
            contactCall.cancel();
        }
    }

    // ---- language ----

    /** Applies the stored language to the resources (and the layout direction of an activity). */
    @SuppressWarnings("deprecation")
    public void displayLang() {
        // Only the stored language code is used. Example: "ar" leads to a right-to-left layout
        // direction below, and "en" to left-to-right.
        Locale locale = new Locale(pref().getLang());
        // Setting the JVM default as well makes locale-dependent formatting elsewhere follow the
        // chosen language.
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // A copy is edited and then applied in one updateConfiguration call.
        Configuration config = new Configuration(res.getConfiguration());
        config.locale = locale;
        // The layout direction APIs exist from API 17; on older versions only the locale changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLayoutDirection(locale);
            if (context instanceof Activity) {
                ((Activity) context).getWindow().getDecorView().setLayoutDirection(config.getLayoutDirection());
            }
        }
        // Changes the resources in place, so later getString calls on this context use the new
        // locale.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** Switches to another language: stores it, applies it and loads its data, then goes home. */
    public void changeLang(String lang) {
        // Order matters: the language is saved before displayLang reads it and before updateData
        // sends it with the request.
        pref().saveLang(lang);
        displayLang();
        updateData(true);
    }

    // ---- data ----

    /**
     * Fetches config, menu and languages for the current language and replaces the stored ones.
     * With restart, goes home when menu items were stored. Failures (and an empty menu) show the
     * warning, whose retry runs this again.
     */
    public void updateData(final boolean restart) {
        // Captured now, so the response is stored under the language the request was made for.
        final String lang = pref().getLang();
        // A retry runs this whole method again with the same restart flag, re-reading the
        // language.
        final View.OnClickListener retry = v -> updateData(restart);
        // Hides any earlier warning before the new attempt.
        setWarning(false, null, null);
        ServerRequest request = new ServerRequest();
        request.setOperation("getOp");
        request.setParent("update");
        request.setUser(getUserInfo());
        // A second update cancels the first, whose onFailure then sees isCanceled and stays
        // silent.
        if (updateCall != null) {
            updateCall.cancel();
        }
        updateCall = api().operation(request);
        updateCall.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                // Answers for a closing activity are dropped without storing anything.
                if (isFinishing()) {
                    return;
                }
                ServerResponse resp = response.body();
                // A null body covers both HTTP errors and empty replies.
                if (resp == null) {
                    setWarning(true, context.getString(R.string.error_failed_later), retry);
                    return;
                }
                if (!"success".equals(resp.getResult())) {
                    setWarning(true, resp.getMessage() != null ? resp.getMessage()
                            : context.getString(R.string.error_failed_try_again), retry);
                    return;
                }
                // Stored before the empty-menu check, so an empty menu still replaces the stored
                // menu, config and languages.
                q().replaceUpdate(lang, resp.getConfig(), resp.getMenu(), resp.getLanguages());
                // Example: a menu of length 0 shows the no-menu warning and skips goHome even when
                // restart is true.
                if (resp.getMenu() == null || resp.getMenu().length == 0) {
                    setWarning(true, context.getString(R.string.error_no_menu_items), retry);
                    return;
                }
                if (restart) {
                    goHome();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                // Cancelled calls also land here; neither they nor a finishing activity show
                // anything.
                if (!call.isCanceled() && !isFinishing()) {
                    setWarning(true, context.getString(R.string.error_internet_check), retry);
                }
            }
        });
    }

    /** Sends the push token (misc.message carries the one it replaces). */
    public void SendFCMToken() {
        ServerRequest request = new ServerRequest();
        MiscData misc = new MiscData();
        // The old token may still be null; the request is sent anyway.
        misc.setMessage(pref().getOldToken());
        request.setOperation("sendOp");
        request.setParent("token");
        request.setUser(getUserInfo());
        request.setMisc(misc);
        api().operation(request).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                ServerResponse resp = response.body();
                // Failures are only logged, and nothing is retried.
                if (resp == null || !"success".equals(resp.getResult())) {
                    Log.w(TAG, "Token not stored: " + (resp != null ? resp.getMessage() : response.code()));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                Log.w(TAG, "Token not sent", t);
            }
        });
    }

    // ---- navigation ----

    /** The home screen of the configured layout, as the root of a new task. */
    public void goHome() {
        // An app_layout of "1", or no stored value, selects the drawer home; any other value
        // selects the plain one.
        boolean drawer = "1".equals(q().getConfig("app_layout", "1"));
        Intent intent = new Intent(context, drawer ? HomeDrawerActivity.class : HomeActivity.class);
        // CLEAR_TASK together with NEW_TASK finishes the task's current activities, so back does
        // not return to the screen that asked for home.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Opens what an IntentData points to (the navigation table in shared DESIGN.md). */
    public void newIntent(IntentData item) {
        // drawer decides which fragment type 1 uses and whether OverViewFragment receives the
        // activity.
        boolean drawer = context instanceof HomeDrawerActivity;
        // True only when the item's item id is 0.
        boolean fab = item.getItemId() == 0;
        // Type 1 resets the stack through showHome; types 2-7, 9, 12, 14 and 18 replace the
        // container's fragment; 10, 11, 13, 15 and 17 open ViewActivity; 8 and 22-24 open the form
        // or an outside app.
        switch (item.getType()) {
            case 1:
                showHome(drawer ? HomeDrawerFragment.newInstance(item) : HomeFragment.newInstance(item));
                break;
            case 2:
                // Outside the drawer activity, OverViewFragment receives null in place of an
                // activity.
                showFragment(OverViewFragment.newInstance(drawer ? (HomeDrawerActivity) context : null, item));
                break;
            case 3:
                showFragment(ServicesFragment.newInstance(item));
                break;
            case 4:
                showFragment(ProductsFragment.newInstance(item));
                break;
            case 5:
                showFragment(PortfolioFragment.newInstance(item, fab));
                break;
            case 6:
                // Blog and news share ItemsFragment and are told apart by the first argument.
                showFragment(ItemsFragment.newInstance("blog", item, fab));
                break;
            case 7:
                showFragment(ItemsFragment.newInstance("news", item, fab));
                break;
            case 8:
                contactDialog(item.getTitle());
                break;
            case 9:
                showFragment(TeamFragment.newInstance(item));
                break;
            case 10:
                viewItem(item, "services");
                break;
            case 11:
                viewItem(item, "products");
                break;
            case 12:
                showFragment(TestimonialFragment.newInstance(item));
                break;
            case 13:
                viewItem(item, "portfolio");
                break;
            case 14:
                showFragment(ClientsFragment.newInstance(item));
                break;
            case 15:
                viewItem(item, "blog");
                break;
            case 17:
                viewItem(item, "news");
                break;
            case 18:
                showFragment(SocialFragment.newInstance(item));
                break;
            case 22:
                CallNumber(actionOrConfig(item, "app_phone"));
                break;
            case 23:
                // The email subject is the contact label followed by the app name; nav_contact
                // titles the chooser.
                composeEmail(actionOrConfig(item, "app_email"),
                        context.getString(R.string.contact_with_label) + " " + context.getString(R.string.app_name),
                        context.getString(R.string.nav_contact));
                break;
            case 24:
                browseUrl(actionOrConfig(item, "app_web"));
                break;
            default:
                // 16, 25, 26 and unknown types open nothing.
                break;
        }
    }

    /** Checks the item's drawer entry (HomeDrawerActivity only). */
    public void setChecked(IntentData item) {
        if (context instanceof HomeDrawerActivity) {
            HomeDrawerActivity act = (HomeDrawerActivity) context;
            if (act.navigationView != null) {
                // Drawer entries are looked up by the IntentData id, so the entry with the same id
                // gets checked.
                act.navigationView.setCheckedItem(item.getId());
            }
        }
    }

    private String actionOrConfig(IntentData item, String configKey) {
        String action = item.getAction();
        // Example: a non-empty action such as a phone number is used as is; a null or empty action
        // falls back to the config value, or to "" when that key is not stored.
        return action != null && !action.isEmpty() ? action : q().getConfig(configKey, "");
    }

    private void viewItem(IntentData item, String reqType) {
        Intent intent = new Intent(context, ViewActivity.class);
        // ViewActivity receives the item id and the name of the list it belongs to.
        intent.putExtra("item_id", item.getItemId());
        intent.putExtra("req_type", reqType);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Home replaces the container's content and empties the back stack. */
    private void showHome(Fragment fragment) {
        if (!(context instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        // Popping inclusively with a null name clears every back stack entry, so home becomes the
        // only screen.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // commitAllowingStateLoss avoids an exception when this runs after the state was saved,
        // for example from a late callback; the change may then be lost on restore.
        fm.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    /**
     * Other screens replace the container's content, on the back stack when it already shows one:
     * the first screen a home activity opens is its root.
     */
    private void showFragment(Fragment fragment) {
        if (!(context instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        // Pending transactions run first, so the check below sees the fragment actually in the
        // container.
        fm.executePendingTransactions();
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.container, fragment);
        // Example: the first fragment placed into an empty container is not put on the back stack,
        // so back from it leaves the activity; the second one is.
        if (fm.findFragmentById(R.id.container) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    // ---- what the screen shows ----

    /**
     * Shows (with message and retry button) or hides the warning view laid over the activity's
     * content. Does nothing outside an activity.
     */
    public void setWarning(boolean show, String message, View.OnClickListener retryListener) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity act = (Activity) context;
        // The warning view is inflated once per activity and found by id on later calls.
        View warning = act.findViewById(R.id.warningLayout);
        if (!show) {
            if (warning != null) {
                warning.setVisibility(View.GONE);
            }
            return;
        }
        if (warning == null) {
            // Added straight to android.R.id.content, over the activity's own layout and filling
            // it.
            FrameLayout content = act.findViewById(android.R.id.content);
            warning = LayoutInflater.from(act).inflate(R.layout.layout_warning, content, false);
            Button retry = warning.findViewById(R.id.warningRetry);
            retry.setBackground(Drawables.getSelectableDrawableFor(color().getAccentColor()));
            retry.setTextColor(color().getWhiteColor());
            ((TextView) warning.findViewById(R.id.warningMsg)).setTextColor(color().getTextColor());
            content.addView(warning, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        ((TextView) warning.findViewById(R.id.warningMsg)).setText(message);
        Button retry = warning.findViewById(R.id.warningRetry);
        retry.setOnClickListener(retryListener);
        // A null listener hides the retry button.
        retry.setVisibility(retryListener != null ? View.VISIBLE : View.GONE);
        warning.setVisibility(View.VISIBLE);
        // bringToFront keeps the warning above views added to the content after it.
        warning.bringToFront();
    }

    /** 1 shows, 2 hides the progress item of the home activities' action bar. */
    public void setAcProgress(int state) {
        MenuItem progress = null;
        if (context instanceof HomeActivity) {
            progress = ((HomeActivity) context).getAcProgress();
        } else if (context instanceof HomeDrawerActivity) {
            progress = ((HomeDrawerActivity) context).getAcProgress();
        }
        if (progress != null) {
            // Any state other than 1 hides the item, not only 2.
            progress.setVisible(state == 1);
        }
    }

    /** A toast shown for about the given seconds (Android offers 2 or 3.5). */
    public void showToast(String text, int seconds) {
        // Example: 1 or 2 seconds give LENGTH_SHORT, and 3 or more give LENGTH_LONG; zero and
        // negative values count as short.
        Toast.makeText(context, text, seconds <= 2 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null manager or null view is ignored.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ---- contact form ----

    /** The contact form; sends name, email, phone and the message (headed by the subject). */
    public void contactDialog(final String subject) {
        if (!(context instanceof Activity)) {
            return;
        }
        // Inflated with a null parent because the dialog supplies its own container.
        View form = LayoutInflater.from(context).inflate(R.layout.dialog_contact, null);
        final EditText name = form.findViewById(R.id.contactName);
        final EditText email = form.findViewById(R.id.contactEmail);
        final EditText phone = form.findViewById(R.id.contactPhone);
        final EditText message = form.findViewById(R.id.contactMessage);
        // The positive button gets no listener here. One is set after show, so the dialog stays
        // open while the input is checked and sent.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(subject)
                .setView(form)
                .setPositiveButton(R.string.contact_send_label, null)
                .setNegativeButton(R.string.contact_cancel_label, null)
                .create();
        dialog.show();
        // getButton returns the button only after show, hence this order.
        final Button send = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        send.setOnClickListener(v -> {
            String nameText = name.getText().toString().trim();
            String emailText = email.getText().toString().trim();
            String messageText = message.getText().toString().trim();
            // Phone is optional; name, email and message must be non-empty after trimming.
            if (nameText.isEmpty() || emailText.isEmpty() || messageText.isEmpty()) {
                showToast(context.getString(R.string.contact_fields_required), 2);
                return;
            }
            MiscData misc = new MiscData();
            misc.setName(nameText);
            misc.setEmail(emailText);
            misc.setPhone(phone.getText().toString().trim());
            // Example: subject "Support" and message "Hi" send Support, a blank line, then Hi. A
            // null or empty subject sends only the message.
            misc.setMessage(subject != null && !subject.isEmpty() ? subject + "\n\n" + messageText : messageText);
            ServerRequest request = new ServerRequest();
            request.setOperation("sendOp");
            request.setParent("contact");
            request.setUser(getUserInfo());
            request.setMisc(misc);
            // Disabled until an answer arrives, so one tap sends one request; it is re-enabled on
            // failure.
            send.setEnabled(false);
            // Replaces the previous contactCall, so destroySession cancels only the latest send.
            contactCall = api().operation(request);
            contactCall.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                    if (isFinishing()) {
                        return;
                    }
                    ServerResponse resp = response.body();
                    if (resp != null && "success".equals(resp.getResult())) {
                        // Success closes the form, and the server's message is preferred for the
                        // toast.
                        dialog.dismiss();
                        showToast(resp.getMessage() != null ? resp.getMessage()
                                : context.getString(R.string.contact_sent_text), 2);
                    } else {
                        send.setEnabled(true);
                        showToast(resp != null && resp.getMessage() != null ? resp.getMessage()
                                : context.getString(R.string.error_failed_try_again), 2);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                    if (!call.isCanceled() && !isFinishing()) {
                        send.setEnabled(true);
                        showToast(context.getString(R.string.error_internet_check), 2);
                    }
                }
            });
        });
    }

    /** True when the session's activity is closing: answers that arrive then are dropped. */
    private boolean isFinishing() {
        // A non-activity context never counts as finishing, so its answers are always handled.
        return context instanceof Activity && ((Activity) context).isFinishing();
    }

    // ---- outside apps ----

    public void composeEmail(String to, String subject, String chooserTitle) {
        // The address goes into both the mailto URI and EXTRA_EMAIL. ACTION_SENDTO with mailto
        // limits the choice to apps that handle that scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A chooser is shown every time, titled with chooserTitle.
        startOutside(Intent.createChooser(intent, chooserTitle));
    }

    public void CallNumber(String number) {
        // ACTION_DIAL only fills in the dialer and does not place the call.
        startOutside(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /** Opens a web address; one without a scheme ("www.example.com") gets http://. */
    public void browseUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url.trim());
        }
        startOutside(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void startOutside(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context.getString(R.string.error_no_app), 2);
        }
    }
}
