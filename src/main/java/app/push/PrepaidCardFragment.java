/*
 * Shows the prepaid card home screen. On each start it sets the title, wires one shared click
 * listener to the menu buttons and the banner, scales text sizes once, and hides the soft
 * keyboard. While the user is logged in and the activity's lastSelectedItem is still -1, it
 * fetches the subscriber's account status in the background. The reply is decrypted, parsed and
 * mapped to a code from 0 to 4 in lastSelectedItem, which may raise an expiry dialog linking to
 * the recharge page. onButtonClick reads that same code to refuse some pages, and opens bannerUrl
 * when the banner is tapped.
 */
package app.push;

import app.common.PrepaidDbHelper;
import app.common.PushRegistrar;
import app.common.ServiceClient;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galvonex.prepaidcard.MainActivity;
import com.galvonex.prepaidcard.R;
import com.galvonex.prepaidcard.utils.CHTButton;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class PrepaidCardFragment extends BaseFragment {
    private ProgressDialog progressDialog;
    int selectedIndex = -1;
    /**
     * Set on the first onStart. Because the instance is retained, the flag survives activity
     * recreation and text scaling is not repeated.
     */
    private boolean initialized = false;

    private int state = 0;

    private float density;
    private float screenHeight;
    private float screenWidth;
    /**
     * An empty string means the handler loads no image into the banner but still resizes it.
     */
    private String imageUrl = "";
    /**
     * Opened on a banner tap only when it is non-null and non-empty.
     */
    private String bannerUrl = "";

    /**
     * Created in the constructor. Any message it receives loads imageUrl into the banner and sizes
     * it.
     */
    private final Handler imageHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, and fields such as initialized and bannerUrl, across configuration
        // changes.
        setRetainInstance(true);

        // The arguments must supply density, screenHeight and screenWidth. A missing key reads as
        // 0f, which gives the banner a size of 0.
        Bundle bundle = getArguments();
        density = bundle.getFloat("density");
        screenHeight = bundle.getFloat("screenHeight");
        screenWidth = bundle.getFloat("screenWidth");
    }

    public PrepaidCardFragment() {
        // The no-argument Handler uses the looper of the thread that constructs the fragment.
        imageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    ImageView imageView = (ImageView) getActivity().findViewById(R.id.app_banner);
                    // Stops here when the current layout has no banner view.
                    if (imageView == null) return;
                    if (!imageUrl.equals("")) {
                        Picasso.get().load(imageUrl).into(imageView);
                    }

                    // Copies the existing size into LinearLayout params so only height and width
                    // change. For example, screenHeight 640, screenWidth 360 and density 2 give a
                    // height of (int)(640 / 9 * 2) = 142 and a width of 720.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageView.getLayoutParams());
                    layoutParams.height = (int) (screenHeight / 9 * density);
                    layoutParams.width = (int) (screenWidth * density);
                    imageView.setLayoutParams(layoutParams);
                } catch (Exception e) {
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so the root's layout params are not resolved against
        // container.
        return inflater.inflate(R.layout.fragment_prepaidcard, null);
    }

    private PrepaidDbHelper dataHolder = null;

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.title_prepaidcard);
        ((MainActivity) getActivity()).currentPage = 100;
        mainActivity.pendingUrl = Locale.getDefault().getLanguage();

        // Rebinds on every start because the buttons are looked up through the current activity.
        bindClickListeners();

        if (!initialized) {
            LinearLayout linearLayout = (LinearLayout) mainActivity.findViewByResId(R.id.scrollViewContent);
            ServiceClient.getInstance().scaleTextSizes(linearLayout);

            initialized = true;
        }
        // Does nothing once a status code is known, so later starts do not refetch.
        checkSubscriber();

        // Hides any open soft keyboard, using the window token of the fragment's root layout.
        LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.prepaidcard_layout);
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(), 0);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * All buttons share one listener. It is attached to each CHTButton's inner layout, so
     * onButtonClick identifies the button by the clicked view's parent id.
     */
    private void bindClickListeners() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v);
            }
        };
        ((CHTButton) getActivity().findViewById(R.id.prepaidcard)).getLinearLayout().setOnClickListener(clickListener);
        ((CHTButton) getActivity().findViewById(R.id.intro)).getLinearLayout().setOnClickListener(clickListener);
        ((CHTButton) getActivity().findViewById(R.id.smart)).getLinearLayout().setOnClickListener(clickListener);
        ((CHTButton) getActivity().findViewById(R.id.settings)).getLinearLayout().setOnClickListener(clickListener);
        ((CHTButton) getActivity().findViewById(R.id.data_bonus)).getLinearLayout().setOnClickListener(clickListener);
        ((CHTButton) getActivity().findViewById(R.id.phone_credit)).getLinearLayout().setOnClickListener(clickListener);
        ((CHTButton) getActivity().findViewById(R.id.recharge_list)).getLinearLayout().setOnClickListener(clickListener);
        ((CHTButton) getActivity().findViewById(R.id.use)).getLinearLayout().setOnClickListener(clickListener);
        // The banner may be missing from the layout, hence the null check.
        View iv = (ImageView) findViewByResId(R.id.app_banner);
        if (iv != null)
            iv.setOnClickListener(clickListener);
    }

    /**
     * The positive button opens the recharge page in a browser, passing the registrar's custNo as
     * the PrepaidNumber query value. The negative button only closes the dialog.
     */
    private void showMessageDialog(String msg) {
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle("提示訊息")
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("儲值", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String uriString = "https://www.telecom.example/Prepaid/Recharge/BuyList?PrepaidNumber=" + PushRegistrar.getInstance().custNo + "&utm_source=PrepaidcardApp&utm_medium=referral&utm_term=2016&utm_content=icon&utm_campaign=prepaidcard_recharge";

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Lets the view intent start its target as a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(uriString));

                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    /**
     * Only codes 1 and 2 raise a dialog. Codes 0, 3 and 4 show nothing.
     */
    private void showExpiryNotice() {
        // subscriber state: 1 = expiring soon, 2 = already expired
        int state = mainActivity.lastSelectedItem;
        if (state == 1) {
            showMessageDialog("您的預付卡門號將過效期，建議立即儲值");
        } else if (state == 2) {
            showMessageDialog("您的預付卡門號已過效期，敬請立刻儲值");
        }
    }

    /**
     * The switch matches the parent's id. When the code is 4, the prepaidcard, intro and smart
     * buttons show a long toast and return instead of navigating.
     */
    public void onButtonClick(View v) {
        LinearLayout linearLayout = (LinearLayout) v.getParent();
        switch (linearLayout.getId())
        {
            case R.id.prepaidcard:
                if (mainActivity.lastSelectedItem == 4) {
                    Toast.makeText(mainActivity, "您的預付卡門號已失效且由系統自動退租，謝謝您的愛用。", Toast.LENGTH_LONG).show();
                    return;
                }
                mainActivity.navigateToPage(101);
                break;
            case R.id.phone_credit:
                mainActivity.navigateToPage(113);
                break;
            case R.id.recharge_list:
                mainActivity.navigateToPage(114);
                break;
            case R.id.intro:
                if (mainActivity.lastSelectedItem == 4) {
                    Toast.makeText(mainActivity, "您的預付卡門號已失效且由系統自動退租，謝謝您的愛用。", Toast.LENGTH_LONG).show();
                    return;
                }
                mainActivity.navigateToPage(112);
                break;
            case R.id.smart:
                if (mainActivity.lastSelectedItem == 4) {
                    Toast.makeText(mainActivity, "您的預付卡門號已失效且由系統自動退租，謝謝您的愛用。", Toast.LENGTH_LONG).show();
                    return;
                }
                mainActivity.navigateToPage(105);
                break;
            case R.id.settings:
                mainActivity.navigateToPage(109);
                break;
            case R.id.data_bonus:
                mainActivity.navigateToPage(110);
                break;
            case R.id.use:
                mainActivity.navigateToPage(116);
                break;
            default:
                break;
        }

        // The banner is matched by its own id after the switch, because its parent's id matches
        // none of the cases.
        if (v.getId() == R.id.app_banner) {
            if (bannerUrl != null && !bannerUrl.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(bannerUrl));
                startActivity(intent);

                // After launching the browser, hands bannerUrl and two label strings to
                // ServiceClient.initialize.
                ServiceClient.getInstance().initialize(mainActivity.getApplication(), "外部頁面", "首頁廣告", bannerUrl);
            }
        }
    }

    // 預付卡用戶帳號的狀態
    private class SubscriberTask extends AsyncTask<Void, Void, String> {

        /**
         * Shows a cancelable progress dialog with the custom progress layout while the request
         * runs.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(true);
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dialog);
        }

        /**
         * Runs off the main thread. Appends the subscriber path to the service endpoint and sends
         * a GET request carrying the registrar's deviceParams.
         */
        protected String doInBackground(Void[] data) {
            String url = ServiceClient.getInstance().getEndpointUrl(ServiceClient.SERVICE_URL, mainActivity) + "Prepaid/GetSubscriber";

            return ServiceClient.getInstance().requestGetJson(url, PushRegistrar.getInstance().deviceParams, getActivity());
        }

        /**
         * Runs on the main thread with the raw reply. Nothing changes unless the decrypted JSON
         * has result "1".
         */
        protected void onPostExecute(String response) {
            try {
                response = ServiceClient.getInstance().decryptResponse(response, mainActivity);
                // The JSON is parsed only after the response is decrypted and is valid JSON.
                // Otherwise lastSelectedItem stays as it was.
                if (ServiceClient.getInstance().isValidJson(response)) {

                    JSONObject jsonObject = (JSONObject) JSONValue.parse(response);

                    if (jsonObject.containsKey("result")) {
                        String value = jsonObject.get("result").toString();
                        if (value.equals("1")) {
                            // Maps the status text to a code. A deleted number gives 4; past the
                            // SE date gives 3; past the CE date but not the SE date gives 2. Any
                            // unlisted text gives 0.
                            if (jsonObject.containsKey("預付卡用戶帳號的狀態")) {
                                value = jsonObject.get("預付卡用戶帳號的狀態").toString();
                                if (value.equals("門號已被刪除")) {
                                    mainActivity.lastSelectedItem = 4;
                                } else if (value.equals("門號已逾SE Date但尚未被刪除")) {
                                    mainActivity.lastSelectedItem = 3;
                                } else if (value.equals("門號已逾CE Date但尚未逾SE Date")) {
                                    mainActivity.lastSelectedItem = 2;
                                } else if (value.equals("門號已啟用且未達CE Date")) {
                                    // An active number gets 1 when daysBetween returns 0 to 15 and
                                    // 0 otherwise. For example, 7 gives 1, while 16 or -1 gives 0.
                                    // Without the end-date key, the code stays unchanged.
                                    if (jsonObject.containsKey("預付卡用戶帳號有效截止日期")) {
                                        String dateNow = ServiceClient.getInstance().currentTimestamp();
                                        String endDate = jsonObject.get("預付卡用戶帳號有效截止日期").toString();
                                        int day = ServiceClient.getInstance().daysBetween(endDate, dateNow);
                                        if (day > -1 && day < 16) {
                                            mainActivity.lastSelectedItem = 1;
                                        } else {
                                            mainActivity.lastSelectedItem = 0;
                                        }
                                    }
                                } else {
                                    mainActivity.lastSelectedItem = 0;
                                }
                                // A business type containing the service-card marker forces code
                                // 0, overriding the status mapping above.
                                if (jsonObject.containsKey("預付卡用戶業務別") &&
                                        jsonObject.get("預付卡用戶業務別").toString().contains("門號卡(服務卡)")) {
                                    mainActivity.lastSelectedItem = 0;
                                }

                                // Runs after the override, so a service-card number never gets an
                                // expiry dialog.
                                showExpiryNotice();
                            }

                            // The identity field sets pushToken to "FW," for the flagged value and
                            // to an empty string otherwise. Without the field, pushToken is left
                            // as it was.
                            if (jsonObject.containsKey("預付卡用戶外勞身份識別")) {
                                value = jsonObject.get("預付卡用戶外勞身份識別").toString();
                                if (value.equals("是外勞身份")) {
                                    PushRegistrar.getInstance().pushToken = "FW,";
                                } else {
                                    PushRegistrar.getInstance().pushToken = "";
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {

            } finally {
                // Dismisses the dialog on every outcome, including parse failures swallowed by the
                // catch.
                if (progressDialog != null) progressDialog.dismiss();
            }
        }
    }

    /**
     * Starts the fetch only when logged in, attached to an activity, and the status is still
     * unknown (-1). The thread pool executor lets it run alongside other AsyncTasks.
     */
    public void checkSubscriber() {
        if (PushRegistrar.getInstance().loggedIn &&
                mainActivity != null && mainActivity.lastSelectedItem == -1) {

            new SubscriberTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
