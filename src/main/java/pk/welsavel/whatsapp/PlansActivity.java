/*
 * Builds the upgrade screen: the current plan, a free card, one card per configured paid plan, an
 * optional till payment box, manual key entry, and refresh/update buttons. The body is rebuilt
 * from scratch by render whenever the licence state, the config or a payment request changes, so
 * anything that must survive a rebuild is kept in fields rather than in views. Paid plans are
 * reached in three ways: a browser checkout, a till payment confirmed by a transaction ID and then
 * polled by token, or a pasted key that is either checked locally or sent to the cloud to
 * activate.
 */
package pk.welsavel.whatsapp;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/** Shows the plans, the checkout links, JazzCash payment and manual key activation. */
public class PlansActivity extends Activity {

    private LicenseManager license;
    private AppConfig config;
    private LinearLayout body;
    private ListenerRegistration reg;
    /**
     * Text of the last known payment request outcome; empty means no request is known, and the
     * status block in addJazzCash is then omitted.
     */
    private String paymentStatus = "";
    /**
     * The licence trial flag seen on the previous render, used to detect the moment a plan turns
     * on.
     */
    private boolean wasFree = true;
    /**
     * Stops the activation toast on the first render, where wasFree is still its default and says
     * nothing about a real change.
     */
    private boolean firstRender = true;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        license = new LicenseManager(this);
        config = new AppConfig(this);

        LinearLayout root = Ui.vertical(this);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = Ui.appBar(this, "Plans & Upgrade", "Free forever, or go ad-free",
                this::finish);
        root.addView(bar);

        ScrollView s = new ScrollView(this);
        body = Ui.vertical(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 24));
        s.addView(body);
        root.addView(s, new LinearLayout.LayoutParams(
                MATCH_PARENT, 0, 1f));
        setContentView(root);
        Ui.fitSystemBars(root, bar, s, 24);

        // Draws once straight away from the cached licence and config so the screen is not blank
        // while the network calls below run.
        render();
        // Refresh the plans from the config so a price change shows here.
        config.refresh(ok -> { if (ok) render(); });
        // Check whether this account already has a plan.
        license.sync(this::render);
        // Kept so onDestroy can remove the listener; without that it would keep calling render
        // after the screen is closed.
        reg = license.listen(this::render);
        // Resumes polling a till payment request left pending by an earlier visit.
        checkPaymentRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from checkout — look again, so the plan turns
        // on as soon as the payment goes through.
        license.sync(this::render);
        // Also re-polls a pending payment request, since its approval can happen while the app is
        // in the background.
        checkPaymentRequest();
    }

    @Override
    protected void onDestroy() {
        if (reg != null) reg.remove();
        super.onDestroy();
    }

    private void render() {
        // Callbacks from sync, listen, config refresh and the cloud calls can arrive after the
        // activity starts finishing.
        if (isFinishing() || body == null) return;
        // Every section is recreated on each call, so the listeners below are reattached each time
        // and typed text in the key field does not survive a render.
        body.removeAllViews();

        LicenseManager.Status st = license.status();

        // The moment a plan switches on, say so.
        if (!firstRender && wasFree && !st.trial)
            Ui.toast(this, "Payment received. Your plan is active and ads are removed.");
        // Updated on every render, so the toast fires only on the one render where trial goes from
        // true to false.
        wasFree = st.trial;
        firstRender = false;

        // What the customer has right now.
        TextView current = Ui.text(this,
                "Current plan: " + (st.trial ? "Free (with ads)" : st.plan) + "\n" + st.message,
                13, Ui.GREEN_DARK, true);
        current.setBackground(Ui.shape(this, Ui.GREEN_SOFT, 12));
        current.setPadding(Ui.dp(this, 14), Ui.dp(this, 10),
                Ui.dp(this, 14), Ui.dp(this, 10));
        body.addView(current, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 0, 0, 12));

        // The free plan.
        body.addView(card("Free", "Unlimited",
                "No time limit. All features. Google ads are shown.", null, null));

        // The paid plans from the config.
        ArrayList<AppConfig.Plan> plans = config.plans();
        // The first configured plan's price is used as the monthly rate for the savings line
        // below.
        int monthlyPrice = plans.get(0).price;
        for (AppConfig.Plan p : plans) {
            String sub = "No ads. Full access.";
            // Tell them when paying up front is cheaper than paying monthly.
            if (p.months > 1 && p.months * monthlyPrice > p.price)
                sub += "  Save PKR " + String.format(Locale.US, "%,d",
                        p.months * monthlyPrice - p.price) + ".";
            // Badges are chosen only by length: 3 months gets MOST POPULAR, 12 months BEST VALUE,
            // every other length none, which also keeps the green border off its card.
            String badge = p.months == 3 ? "MOST POPULAR"
                    : p.months == 12 ? "BEST VALUE" : null;
            // Passing the plan makes card add a buy button; the free card above passes null and
            // gets none.
            body.addView(card(p.name, p.priceText(), sub, badge, p));
        }

        // JazzCash, for the customers who pay that way.
        addJazzCash(plans);

        // Manual key activation, for local/manual payments.
        body.addView(manualActivation(), Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 4, 0, 14));

        // The path, so they know nothing else is needed.
        TextView how = Ui.text(this,
                "How it works\n"
                        + "1  Tap Buy on a plan\n"
                        + "2  Pay on our secure website\n"
                        + "3  Come back to the app. Your plan turns on automatically, nothing to type.",
                13, Ui.TEXT, false);
        how.setBackground(Ui.shape(this, Ui.CARD, 12));
        how.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        body.addView(how, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 14, 0, 10));

        // Two buttons. Refresh re-reads the plan; update checks for a new build.
        LinearLayout row = Ui.horizontal(this);
        TextView refresh = Ui.button(this, "\uD83D\uDD04 Refresh my plan", false);
        refresh.setOnClickListener(v -> {
            Ui.toast(this, "Checking your plan\u2026");
            // Same sync path as onResume; render then shows whatever the server reports.
            license.sync(this::render);
        });
        TextView upd = Ui.button(this, "\u2B07 Update app", false);
        upd.setOnClickListener(v -> UpdateChecker.check(this, false));
        row.addView(refresh, Ui.lp(this, 0, 46, 0, 0, 4, 0));
        ((LinearLayout.LayoutParams) refresh.getLayoutParams()).weight = 1f;
        row.addView(upd, Ui.lp(this, 0, 46, 4, 0, 0, 0));
        ((LinearLayout.LayoutParams) upd.getLayoutParams()).weight = 1f;
        body.addView(row);

        // Your build — so a support message can tell us which one you run.
        TextView ver = Ui.text(this, "Version " + UpdateChecker.versionName(this),
                12, Ui.TEXT_2, false);
        ver.setGravity(Gravity.CENTER);
        body.addView(ver, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 0));
    }

    /** Shown only when a JazzCash Till ID is configured. */
    private void addJazzCash(ArrayList<AppConfig.Plan> plans) {
        String till = config.jazzcashTill();
        if (till.isEmpty()) return;

        LinearLayout box = Ui.vertical(this);
        box.setBackground(Ui.outline(this, Color.WHITE, Ui.LINE, 14));
        box.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 16), Ui.dp(this, 14));

        box.addView(Ui.text(this, "Pay with JazzCash", 18, Ui.TEXT, true));
        box.addView(Ui.text(this,
                "Scan the QR or send the exact plan amount to our Till ID.",
                13, Ui.TEXT_2, false));

        ImageView qr = new ImageView(this);
        qr.setImageResource(R.drawable.jazzcash_qr);
        qr.setAdjustViewBounds(true);
        // Fixed square size for the QR image, centred in the box.
        LinearLayout.LayoutParams qlp = Ui.lp(this, 220, 220, 0, 10, 0, 6);
        qlp.gravity = Gravity.CENTER_HORIZONTAL;
        box.addView(qr, qlp);

        TextView tillv = Ui.text(this,
                "Till ID: " + till
                        + (config.jazzcashName().isEmpty() ? "" : "\nAccount: " + config.jazzcashName()),
                16, Ui.TEXT, true);
        // Selectable so the ID can also be copied by long press as well as by the button.
        tillv.setTextIsSelectable(true);
        tillv.setBackground(Ui.shape(this, Ui.CARD, 10));
        tillv.setPadding(Ui.dp(this, 12), Ui.dp(this, 10),
                Ui.dp(this, 12), Ui.dp(this, 10));
        box.addView(tillv);

        LinearLayout row = Ui.horizontal(this);
        TextView copy = Ui.button(this, "Copy Till ID", false);
        copy.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The clipboard service lookup may give null, in which case nothing is copied but the
            // toast still shows.
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("JazzCash Till ID", till));
            Ui.toast(this, "Till ID copied.");
        });
        TextView paid = Ui.button(this, "I have paid", true);
        // The same plan list used to draw the cards is passed on, so spinner positions line up
        // with plan indices.
        paid.setOnClickListener(v -> paidDialog(plans));
        row.addView(copy, Ui.lp(this, 0, 46, 0, 8, 4, 0));
        ((LinearLayout.LayoutParams) copy.getLayoutParams()).weight = 1f;
        row.addView(paid, Ui.lp(this, 0, 46, 4, 8, 0, 0));
        ((LinearLayout.LayoutParams) paid.getLayoutParams()).weight = 1f;
        box.addView(row);

        box.addView(Ui.text(this,
                "After paying, tap I have paid and type the Transaction ID (TID) from your JazzCash message. We check it and your plan turns on automatically.",
                12, Ui.TEXT_2, false), Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 8, 0, 0));

        // paymentStatus is set by submitRequest and checkPaymentRequest; its prefix picks the
        // style: Approved is green and bold, Waiting is grey, anything else is red.
        if (!paymentStatus.isEmpty()) {
            int colour = paymentStatus.startsWith("Approved") ? Ui.GREEN_DARK
                    : paymentStatus.startsWith("Waiting") ? Ui.TEXT_2 : Ui.RED;
            box.addView(Ui.text(this, "Payment request\n" + paymentStatus, 12, colour,
                            paymentStatus.startsWith("Approved")),
                    Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 12, 0, 0));
        }

        box.setLayoutParams(Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 5));
        body.addView(box);
    }

    private void paidDialog(ArrayList<AppConfig.Plan> plans) {
        LinearLayout form = Ui.vertical(this);
        form.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
        form.addView(Ui.text(this, "Which plan did you pay for?", 13, Ui.TEXT_2, true));
        Spinner spin = new Spinner(this);
        ArrayList<String> labels = new ArrayList<>();
        // Labels are added in list order, so the selected spinner position indexes straight back
        // into plans at submit time.
        for (AppConfig.Plan p : plans) labels.add(p.name + " - " + p.priceText());
        spin.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, labels));
        form.addView(spin);
        EditText tid = Ui.input(this, "JazzCash Transaction ID (TID)");
        tid.setSingleLine(true);
        form.addView(tid, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 0));
        EditText phone = Ui.input(this, "Your JazzCash number (optional)");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        form.addView(phone, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 8, 0, 0));
        new AlertDialog.Builder(this)
                .setTitle("Send payment details")
                .setView(form)
                .setPositiveButton("Send", (d, w) -> {
                    String t = tid.getText().toString().trim();
                    // Accepts 6 to 30 ASCII letters and digits only; "AB12" or a value with a
                    // space or dash is rejected and the dialog closes without sending.
                    if (!t.matches("[A-Za-z0-9]{6,30}")) {
                        Ui.toast(this, "Type the Transaction ID exactly (letters and numbers, 6+ characters).");
                        return;
                    }
                    submitRequest(plans.get(spin.getSelectedItemPosition()), t,
                            phone.getText().toString().trim());
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Sends a till payment claim to the cloud; on success stores the returned client token, which
     * checkPaymentRequest later uses to poll for approval.
     */
    private void submitRequest(AppConfig.Plan plan, String tid, String payerPhone) {
        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user nothing is sent and no message is shown.
        if (u == null) return;
        try {
            // The plan code is built from the length alone, e.g. a 3 month plan gives PREMIUM_3M.
            String code = "PREMIUM_" + plan.months + "M";
            JSONObject m = CloudApi.identity()
                    .put("plan_code", code)
                    .put("transaction_id", tid)
                    .put("payer_phone", payerPhone);
            CloudApi.post(this, "/api/welsavel/payment-requests", m, (out, err) -> {
                if (err != null) { Ui.toast(this, err); return; }
                CloudApi.savePaymentToken(this, out.optString("client_token"));
                paymentStatus = "Waiting for owner approval";
                render();
                Ui.toast(this, "Sent. We will check your payment and turn your plan on.");
            });
        } catch (Exception e) {
            // Reached when building the JSON body throws, before any request is made.
            Ui.toast(this, "Could not prepare payment request.");
        }
    }

    private void checkPaymentRequest() {
        String token = CloudApi.paymentToken(this);
        // No saved token means no request is pending, so nothing is fetched.
        if (token.isEmpty()) return;
        CloudApi.get(this, "/api/welsavel/payment-status?token=" + Uri.encode(token), (out, err) -> {
            // Network or server errors are ignored here and leave the previous paymentStatus in
            // place; the next onResume tries again.
            if (err != null || out == null) return;
            // A missing status is treated as pending, which falls to the waiting branch below.
            String st = out.optString("status", "pending");
            if ("paid".equals(st)) {
                paymentStatus = "Approved — plan activated";
                try {
                    JSONObject act = CloudApi.identity()
                            .put("license_key", out.optString("license_key"));
                    // The approval returns a licence key, which is activated like a manually
                    // pasted server key.
                    CloudApi.post(this, "/api/client/activate", act, (activated, aerr) -> {
                        if (aerr == null) {
                            license.storeCloudStatus(
                                    FirebaseAuth.getInstance().getUid(), activated);
                            // The token is cleared only after activation succeeds, so a failed
                            // activation is retried on the next poll.
                            CloudApi.clearPaymentToken(this);
                            render();
                        }
                    });
                } catch (Exception ignored) { }
            } else if ("failed".equals(st) || "cancelled".equals(st) || "refunded".equals(st)) {
                paymentStatus = "Not approved — contact Contoso support";
            } else {
                paymentStatus = "Waiting for owner approval";
            }
            // Renders the new status at once; on the paid path render runs again when activation
            // completes.
            render();
        });
    }

    /**
     * Manual-key activation: shows the account's email and Account Code, and
     * activates a pasted key.
     */
    private LinearLayout manualActivation() {
        LinearLayout box = Ui.vertical(this);
        box.setBackground(Ui.outline(this, Color.WHITE, Ui.LINE, 14));
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));

        FirebaseUser u = FirebaseAuth.getInstance().getCurrentUser();
        // Shows an empty email when nobody is signed in.
        String email = u == null ? "" : u.getEmail();
        String code = ManualLicense.accountCode();
        box.addView(Ui.text(this, "Activate with Manual Key", 16, Ui.TEXT, true));
        box.addView(Ui.text(this,
                "For local/manual payments. Send this email and Account Code to Contoso, then paste the issued key below.\n\nEmail: "
                        + email + "\nAccount Code: " + code,
                12, Ui.TEXT_2, false));

        EditText key = Ui.input(this, "Paste manual licence key");
        key.setSingleLine(false);
        key.setMinLines(2);
        box.addView(key, Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 10, 0, 0));

        TextView activate = Ui.button(this, "Activate key", true);
        activate.setOnClickListener(v -> {
            String raw = key.getText().toString().trim();
            // Keys containing a dot are handled locally by ManualLicense.
            if (raw.contains(".")) {
                ManualLicense.Result r = ManualLicense.activate(this, raw);
                Ui.toast(this, r.message);
                if (r.ok) render();
                return;
            }
            // Other keys are sent to the cloud for activation.
            String serverKey = raw.toUpperCase(Locale.US);
            if (!serverKey.matches("[A-Z0-9-]{8,40}")) {
                Ui.toast(this, "Enter a valid manual key.");
                return;
            }
            // Disabled while the request runs to stop repeated taps sending duplicate activations;
            // both the callback and the catch turn it back on.
            activate.setEnabled(false);
            try {
                JSONObject act = CloudApi.identity().put("license_key", serverKey);
                CloudApi.post(this, "/api/client/activate", act, (out, err) -> {
                    activate.setEnabled(true);
                    if (err != null) { Ui.toast(this, err); return; }
                    // Stores the server reply as this user's licence state, which render then
                    // reads through license.status().
                    license.storeCloudStatus(FirebaseAuth.getInstance().getUid(), out);
                    Ui.toast(this, "Plan activated successfully.");
                    render();
                });
            } catch (Exception e) {
                activate.setEnabled(true);
                Ui.toast(this, "Could not prepare activation.");
            }
        });
        box.addView(activate, Ui.lp(this, MATCH_PARENT, 44, 0, 8, 0, 0));
        return box;
    }

    /**
     * Builds one plan card; a null plan marks the free card, drawn on the card colour with no buy
     * button, while a non-null badge adds the label and a green border.
     */
    private LinearLayout card(String name, String price, String sub,
                              String badge, AppConfig.Plan plan) {
        LinearLayout c = Ui.vertical(this);
        c.setBackground(Ui.outline(this, plan != null ? Color.WHITE : Ui.CARD,
                badge != null ? Ui.GREEN_DARK : Ui.LINE, 14));
        c.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12));

        if (badge != null) {
            TextView b = Ui.text(this, badge, 10, Color.WHITE, true);
            b.setBackground(Ui.shape(this, Ui.GREEN_DARK, 8));
            b.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 2));
            c.addView(b, Ui.lp(this, WRAP_CONTENT, WRAP_CONTENT, 0, 0, 0, 6));
        }

        LinearLayout top = Ui.horizontal(this);
        top.addView(Ui.text(this, name, 18, Ui.TEXT, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        top.addView(Ui.text(this, price, 18, Ui.GREEN_DARK, true));
        c.addView(top);
        c.addView(Ui.text(this, sub, 13, Ui.TEXT_2, false));

        if (plan != null) {
            // Read when the card is built, so the button text follows the licence state of the
            // latest render.
            boolean hasPlan = !license.status().trial;
            TextView buy = Ui.button(this,
                    hasPlan ? "Extend with this plan" : "Buy now", true);
            buy.setOnClickListener(v -> buy(plan));
            c.addView(buy, Ui.lp(this, MATCH_PARENT, 44, 0, 10, 0, 0));
        }
        c.setLayoutParams(Ui.lp(this, MATCH_PARENT, WRAP_CONTENT, 0, 5, 0, 5));
        return c;
    }

    /** Opens the checkout page for the plan in the browser. */
    private void buy(AppConfig.Plan plan) {
        // A null URL is the signal that checkout is not configured for this plan.
        String url = config.checkoutUrl(plan.months,
                FirebaseAuth.getInstance().getUid());
        if (url == null) {
            Ui.toast(this, "The store is not set up yet. Please try again later.");
            return;
        }
        // Opening the browser can throw, for example when no app can handle the link, so the
        // failure becomes a toast instead of a crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Exception e) { Ui.toast(this, "Could not open the checkout page."); }
    }
}
