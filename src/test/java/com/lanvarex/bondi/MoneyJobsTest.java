/*
 * The money jobs, each tried from Home as a user would: withdrawals and their history, the admin's
 * withdrawal requests, ad campaigns with the wallet check and "My campaigns", BondiPay, campaign
 * approval, earning coins, reward admin, KYC and monetization. The server replacement answers the
 * app's own servers; admin rights and a paid wallet are set in the database as an admin console
 * and the payment server would set them.
 */
package com.lanvarex.bondi;

import static com.lanvarex.bondi.Ui.click;
import static com.lanvarex.bondi.Ui.error;
import static com.lanvarex.bondi.Ui.start;
import static com.lanvarex.bondi.Ui.text;
import static com.lanvarex.bondi.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lanvarex.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs under Robolectric, so the activities, dialogs, toasts and popup menus are driven in the
 * test's own process. Each test starts from the state that setUp leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

    /**
     * Id of the user signed in for the current test. The tests use it to build database paths and
     * to compare the owner fields the app saves.
     */
    private String uid;

    @Before
    public void setUp() {
        // The reset runs before the sign-in, so the signed-in user created after it is the one
        // every test acts as.
        TestData.reset();
        uid = TestData.signInVerified("asha@example.com", "Strong123", "Asha");
    }

    @Test
    public void withdrawalChecksAmountAndAccountAndShowsInTheHistory() throws Exception {
        Activity withdraw = fromHome("Withdraw");
        List<EditText> inputs = views(withdraw, EditText.class);
        Button submit = button(withdraw, "💰 Submit Withdrawal");
        // Both fields are empty here, and the error asserted is the one on the amount field.
        submit.performClick();
        assertEquals("Amount দিন", String.valueOf(inputs.get(0).getError()));
        // Half a dollar is below the $1 minimum, so the amount field gets a different error.
        inputs.get(0).setText("0.5");
        submit.performClick();
        assertEquals("Minimum withdrawal amount $1", String.valueOf(inputs.get(0).getError()));
        // An amount of 25 passes the amount checks, so the next refusal moves to the account field
        // at index 1.
        inputs.get(0).setText("25");
        submit.performClick();
        assertEquals("Account number দিন", String.valueOf(inputs.get(1).getError()));
        // Still null, which shows that none of the three refused submits wrote a withdrawals node.
        assertNull(TestData.value("withdrawals"));

        // Spinner position 1 must be the Nagad method, as the saved record checked below requires.
        views(withdraw, Spinner.class).get(0).setSelection(1);
        inputs.get(1).setText("01711000000");
        submit.performClick();
        // Lets the pending database write finish before the test reads the node back.
        TestData.idle();
        // `only` also asserts that exactly one withdrawal was stored.
        Map<?, ?> saved = only("withdrawals");
        assertEquals(uid, saved.get("userId"));
        // A delta of 0 works because 25 is exact as a double.
        assertEquals(25.0, ((Number) saved.get("amount")).doubleValue(), 0);
        assertEquals("Nagad", saved.get("paymentMethod"));
        assertEquals("pending", saved.get("status"));

        // The activity that the withdrawal screen starts next is opened, and its history text must
        // hold the method, the account and the amount just sent.
        String history = screenText(start(Ui.nextActivity(withdraw)));
        assertTrue(history, history.contains("Nagad") && history.contains("01711000000") && history.contains("25"));
    }

    @Test
    public void adminListsWithdrawalsWithMethodAccountAndTimeAndDecidesANonAdminIsTurnedAway() throws Exception {
        // Two pending requests from another user, their createdAt values 100 seconds apart.
        withdrawal("w1", "bKash", "01811111111", 1_700_000_000_000L);
        withdrawal("w2", "Bank", "2002003004", 1_700_000_100_000L);
        // Without an admin role, Home's menu does not list the item, so fromHome returns null.
        assertNull(fromHome("Withdrawal requests"));
        // Opening the screen directly is refused as well: the activity finishes at once and shows
        // a toast.
        Activity denied = start(new Intent(RuntimeEnvironment.getApplication(), AdminWithdrawalActivity.class));
        assertTrue(denied.isFinishing());
        assertEquals("Admin access denied", ShadowToast.getTextOfLatestToast());

        // Setting the role field to admin is what makes Home list the item on the next fromHome
        // call.
        TestData.db("users/" + uid + "/role").setValue("admin");
        Activity admin = fromHome("Withdrawal requests");
        String shown = screenText(admin);
        // screenText joins views with newlines, so this match may span one view or two adjacent
        // ones.
        assertTrue(shown, shown.contains("Method: bKash\nAccount: 01811111111"));
        assertTrue(shown, shown.contains("Method: Bank\nAccount: 2002003004"));
        assertTrue(shown, shown.contains("Time: "));
        // No "Unknown" text means the method, the account and the time were all read from the
        // stored fields.
        assertFalse(shown, shown.contains("Unknown"));

        // The assertions below need w1's row to stop showing buttons once it is decided, so that
        // get(0) on the next line reaches w2.
        buttons(admin, "Approve").get(0).performClick();
        TestData.idle();
        buttons(admin, "Reject").get(0).performClick();
        TestData.idle();
        assertEquals("approved", TestData.value("withdrawals/w1/status"));
        assertEquals("rejected", TestData.value("withdrawals/w2/status"));
        assertTrue(buttons(admin, "Approve").isEmpty());
    }

    @Test
    public void adCampaignChecksFieldsTargetingAndWalletThenSavesPendingAndMyCampaignsListsIt() throws Exception {
        Activity ads = fromHome("Ads campaign");
        // Submitting the empty form puts an error on the campaign name first.
        click(ads, R.id.btnSubmitCampaign);
        assertNotNull(error(ads, R.id.etCampaignName));
        type(ads, R.id.etCampaignName, "Eid sale");
        type(ads, R.id.etAdText, "Half price");
        type(ads, R.id.etCtaText, "Shop");
        type(ads, R.id.etCtaUrl, "https://shop.example/eid");
        click(ads, R.id.btnSubmitCampaign);
        // With the text fields filled, the missing media is the next check, and it is reported by
        // a toast rather than a field error.
        assertEquals("Photo অথবা Video নির্বাচন করুন", ShadowToast.getTextOfLatestToast());

        click(ads, R.id.btnSelectMedia);
        Intent pick = Ui.nextActivity(ads);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The picker result is fed back as a content URI for a 2048-byte file named ad.png, which
        // the screen reports as an image.
        shadowOf(ads).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(fileUri("ad.png", 2048)));
        assertEquals("Media: Image selected", text(ads, R.id.tvMediaType));

        type(ads, R.id.etBudget, "1000");
        // A cost per click of 2000 against a budget of 1000 is refused with an error on that
        // field.
        type(ads, R.id.etCostPerClick, "2000");
        click(ads, R.id.btnSubmitCampaign);
        assertNotNull(error(ads, R.id.etCostPerClick));
        type(ads, R.id.etCostPerClick, "2");
        // DatePickerDialog months are zero-based, so month 0 here is January, and the end date
        // later reads 2030-01-31.
        pickDate(ads, R.id.etStartDate, 2030, 0, 1);
        pickDate(ads, R.id.etEndDate, 2030, 0, 31);
        assertEquals("2030-01-31", text(ads, R.id.etEndDate));

        click(ads, R.id.radioSelectedCountries);
        // Selected-countries mode with no country chosen is refused by a toast.
        click(ads, R.id.btnSubmitCampaign);
        assertEquals("Targeting-এর জন্য কমপক্ষে ১টি দেশ নির্বাচন করুন", ShadowToast.getTextOfLatestToast());
        click(ads, R.id.btnSelectTargetCountries);
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        // List item 0 is the one the summary below names Bangladesh, and the confirm button
        // applies the choice.
        shadowOf(countries.getListView()).performItemClick(0);
        countries.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertEquals("🎯 Selected countries\nBangladesh", text(ads, R.id.tvTargetingSummary));

        click(ads, R.id.btnSubmitCampaign);
        // The wallet holds nothing yet, so submitting opens a dialog showing an available balance
        // of ৳0.00.
        AlertDialog shortWallet = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(shortWallet).getMessage().toString().contains("Available: ৳0.00"));
        shortWallet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(BondiPayActivity.class.getName(), Ui.nextActivity(ads).getComponent().getClassName());
        // Taking the recharge path must not have saved a campaign.
        assertNull(TestData.value("adCampaigns"));

        // A balance of 1500 covers the budget of 1000, so the same submit now goes through.
        TestData.db("adWallets/" + uid + "/balance").setValue(1500.0);
        click(ads, R.id.btnSubmitCampaign);
        // The screen finishes only after its upload and database write, which happen
        // asynchronously, so the test polls for that.
        Ui.waitUntil(ads::isFinishing);
        Map<?, ?> campaign = only("adCampaigns");
        assertEquals("pending", campaign.get("status"));
        assertEquals(uid, campaign.get("advertiserId"));
        assertEquals("image", campaign.get("mediaType"));
        // The media URL must point under the replacement server's /uploads/images/ path, with the
        // base taken from the bondi.server system property.
        assertTrue(String.valueOf(campaign.get("mediaUrl")).startsWith(System.getProperty("bondi.server") + "/uploads/images/"));
        Map<?, ?> targeting = (Map<?, ?>) campaign.get("targeting");
        assertEquals("selected_countries", targeting.get("mode"));
        // Countries are stored as a map from country code to true.
        assertEquals(true, ((Map<?, ?>) targeting.get("countries")).get("BD"));

        // A fresh Home run opens the campaign screen again to reach "My campaigns".
        Activity again = fromHome("Ads campaign");
        click(again, R.id.btnMyCampaigns);
        String mine = screenText(start(Ui.nextActivity(again)));
        assertTrue(mine, mine.contains("Eid sale") && mine.contains("PENDING APPROVAL") && mine.contains("৳1000.00"));
    }

    @Test
    public void bondiPayChecksFieldsAndAmountAndOpensAnUnpaidPaymentPage() throws Exception {
        // Stored as the integer 200, it is shown as "৳ 200" and read back below as the Long 200.
        TestData.db("adWallets/" + uid + "/balance").setValue(200);
        // AdsCampaignActivity's "RECHARGE NOW" starts BondiPay with this intent (checked above).
        Activity pay = start(new Intent(RuntimeEnvironment.getApplication(), BondiPayActivity.class));
        assertEquals("৳ 200", text(pay, R.id.tvWalletBalance));
        assertEquals("asha@example.com", text(pay, R.id.etEmail));
        // Only the e-mail is prefilled, so the first error lands on the name field.
        click(pay, R.id.btnPayNow);
        assertNotNull(error(pay, R.id.etName));
        type(pay, R.id.etName, "Asha");
        type(pay, R.id.etMobile, "01711000000");
        type(pay, R.id.etAddress, "Road 1");
        type(pay, R.id.etCity, "Dhaka");
        type(pay, R.id.etPostalCode, "1207");
        // One taka over the maximum is refused; 0 is then refused by a separate rule.
        type(pay, R.id.etAmount, "1000001");
        click(pay, R.id.btnPayNow);
        assertEquals("Maximum recharge amount is ৳1,000,000", String.valueOf(error(pay, R.id.etAmount)));
        type(pay, R.id.etAmount, "0");
        click(pay, R.id.btnPayNow);
        assertEquals("Amount must be greater than 0", String.valueOf(error(pay, R.id.etAmount)));

        // A preset button fills the amount, so no typing is needed for the valid case.
        click(pay, R.id.btn1000);
        click(pay, R.id.btnPayNow);
        // The gateway opens asynchronously, so the test waits for the started intent instead of
        // reading it at once.
        Intent gateway = Ui.waitForActivity(pay);
        assertEquals(Intent.ACTION_VIEW, gateway.getAction());
        assertTrue(gateway.getDataString(), gateway.getDataString().startsWith(System.getProperty("bondi.server") + "/pay/"));
        // Opening the payment page credits nothing: the balance is still 200, and a fresh BondiPay
        // screen shows the same figure.
        assertEquals(200L, TestData.value("adWallets/" + uid + "/balance"));
        assertEquals("৳ 200", text(start(new Intent(pay, BondiPayActivity.class)), R.id.tvWalletBalance));
    }

    @Test
    public void campaignApprovalLetsAnAdminApproveOrRejectWithAReasonAndTurnsOthersAway() throws Exception {
        campaign("c1", "Eid sale");
        campaign("c2", "Puja offer");
        assertNull(fromHome("Campaign approval"));
        // Started directly with the user's id, the screen shows an admin-required message and
        // offers no Approve button.
        Activity denied = start(new Intent(RuntimeEnvironment.getApplication(), CampaignApprovalActivity.class)
                .putExtra("USER_ID", uid));
        assertTrue(screenText(denied).contains("Admin access required"));
        assertTrue(buttons(denied, "✅ Approve").isEmpty());

        TestData.db("users/" + uid + "/admin").setValue(true);
        Activity approval = fromHome("Campaign approval");
        assertTrue(screenText(approval).contains("Eid sale"));
        // Approving needs confirmation: the test taps the latest dialog's positive button.
        buttons(approval, "✅ Approve").get(0).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertEquals("approved", TestData.value("adCampaigns/c1/status"));
        // approvedBy must record the admin's uid.
        assertEquals(uid, TestData.value("adCampaigns/c1/approvedBy"));

        // c1 has left the pending list, so the first Reject belongs to c2.
        buttons(approval, "❌ Reject").get(0).performClick();
        androidx.appcompat.app.AlertDialog reject = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The reason goes into the first EditText in the reject dialog's window.
        views(reject.getWindow().getDecorView(), EditText.class).get(0).setText("Image too dark");
        reject.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertEquals("rejected", TestData.value("adCampaigns/c2/status"));
        assertEquals("Image too dark", TestData.value("adCampaigns/c2/rejectionReason"));
        // With both decided, the list falls back to its empty message.
        assertTrue(screenText(approval).contains("No pending campaigns"));
    }

    @Test
    public void earnCoinsChecksInOnceADayAndCreditsNothingWithoutTheAdNetworksVerification() throws Exception {
        Activity earn = fromHome("Earn coins");
        // Waits for the loaded balance and the ready status, both of which arrive asynchronously.
        Ui.waitUntil(() -> text(earn, R.id.rewardCoinBalance).equals("0 Coins")
                && text(earn, R.id.rewardStatusText).equals("বিজ্ঞাপন প্রস্তুত। Watch Ad চাপুন।"));
        // The 10-ad reward is refused on the screen: the status text changes and a toast appears,
        // with no coins involved.
        click(earn, R.id.watchAd10Button);
        assertEquals("এই Watch Ads reward-এর Backend rule এখনো যুক্ত হয়নি।", text(earn, R.id.rewardStatusText));
        assertEquals("ভুল Coin credit ঠেকাতে এই reward আপাতত বন্ধ আছে।", ShadowToast.getTextOfLatestToast());

        // Every status text is recorded, because the intermediate message is replaced before a
        // poll of the current text could catch it.
        List<String> said = new ArrayList<>();
        ((TextView) earn.findViewById(R.id.rewardStatusText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                said.add(s.toString());
            }
        });
        click(earn, R.id.checkInButton);
        // Waits for the final waiting message, then checks that the earlier one was also shown.
        Ui.waitUntil(() -> said.contains("বিজ্ঞাপন শেষ। সার্ভারের Reward যাচাইয়ের অপেক্ষায়।"));
        assertTrue(said.toString(), said.contains("বিজ্ঞাপন দেখা হয়েছে। সার্ভারের SSV যাচাইয়ের অপেক্ষায়।"));
        click(earn, R.id.rewardHistoryButton);
        Ui.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String history = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The history entry shows 0 coins for the daily check-in, still awaiting ad verification.
        assertTrue(history, history.startsWith("0 Coins — daily_checkin ( awaiting_ad_verification )"));

        // A second check-in on the same day is refused as already_claimed, and the balance stays
        // 0.
        click(earn, R.id.checkInButton);
        Ui.waitUntil(() -> text(earn, R.id.rewardStatusText).equals("আজ Check-in করা যাবে না: already_claimed"));
        Ui.waitUntil(() -> text(earn, R.id.rewardCoinBalance).equals("0 Coins"));
    }

    @Test
    public void rewardAdminLoadsAndSavesSettingsAndTheTshirtCampaignWithinTheirRanges() throws Exception {
        TestData.db("users/" + uid + "/role").setValue("admin");
        Activity admin = fromHome("Reward admin");
        // Waits for the loaded defaults: 10 coins per reward, 30 challenge days and the
        // empty-history message.
        Ui.waitUntil(() -> text(admin, R.id.coinsPerRewardInput).equals("10")
                && text(admin, R.id.tshirtChallengeDays).equals("30")
                && text(admin, R.id.rewardHistoryText).equals("এখনো কোনো Reward History নেই।"));
        assertTrue(text(admin, R.id.rewardStatsText).startsWith("মোট কয়েন: 0"));

        // A value of 0 coins per reward is outside the allowed range, and saving is refused on the
        // spot.
        type(admin, R.id.coinsPerRewardInput, "0");
        click(admin, R.id.saveRewardSettingsButton);
        assertEquals("সংখ্যার সীমা সঠিক নয়।", text(admin, R.id.rewardStatus));
        type(admin, R.id.coinsPerRewardInput, "25");
        // Tapping the switch flips the enabled setting, and the reopened screen later shows it
        // checked.
        click(admin, R.id.rewardEnabledSwitch);
        click(admin, R.id.saveRewardSettingsButton);
        Ui.waitUntil(() -> text(admin, R.id.rewardStatus).equals("Settings সংরক্ষণ সফল হয়েছে।"));

        // A value of 31 required days is refused, while 20 is accepted below.
        type(admin, R.id.tshirtRequiredDays, "31");
        click(admin, R.id.saveTshirtCampaignButton);
        assertEquals("Campaign Settings-এর সংখ্যা সঠিক নয়।", text(admin, R.id.tshirtCampaignStatus));
        type(admin, R.id.tshirtRequiredDays, "20");
        type(admin, R.id.tshirtStartDate, "2030-02-01");
        // An end date before the start date is refused, even with valid numbers.
        type(admin, R.id.tshirtEndDate, "2030-01-01");
        click(admin, R.id.saveTshirtCampaignButton);
        assertEquals("End Date অবশ্যই Start Date-এর পরে হতে হবে।", text(admin, R.id.tshirtCampaignStatus));
        type(admin, R.id.tshirtEndDate, "2030-03-01");
        type(admin, R.id.tshirtStock, "50");
        click(admin, R.id.saveTshirtCampaignButton);
        Ui.waitUntil(() -> text(admin, R.id.tshirtCampaignStatus).equals("T-Shirt Campaign Settings সংরক্ষণ সফল হয়েছে।"));

        // A fresh screen reloads from the database and must show the values that were saved.
        Activity reopened = fromHome("Reward admin");
        Ui.waitUntil(() -> text(reopened, R.id.coinsPerRewardInput).equals("25")
                && text(reopened, R.id.tshirtStock).equals("50"));
        assertTrue(((android.widget.Switch) reopened.findViewById(R.id.rewardEnabledSwitch)).isChecked());
        assertEquals("20", text(reopened, R.id.tshirtRequiredDays));
        assertEquals("2030-03-01", text(reopened, R.id.tshirtEndDate));
    }

    @Test
    public void kycFillsFromTheProfileCapturesUploadsSavesPendingLocksAndRefusesAnotherUser() throws Exception {
        // The stored code BD is what the KYC form shows as Bangladesh.
        TestData.db("users/" + uid + "/countryCode").setValue("BD");
        // Camera permission is granted up front, so tapping the capture buttons starts camera
        // intents the test can inspect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestData.idle();
        // The KYC screen is reached from Home's profile image, then the profile's more menu.
        click(home, R.id.currentUserProfileImage);
        Activity profile = start(Ui.nextActivity(home));
        profile.findViewById(R.id.profileMoreButton).performClick();
        chooseMenuItem("Profile Verification");
        Activity kyc = start(Ui.nextActivity(profile));
        assertEquals("Asha", text(kyc, R.id.editKycLegalName));
        assertEquals("Bangladesh", text(kyc, R.id.editKycCountry));

        ((Spinner) kyc.findViewById(R.id.spinnerKycIdType)).setSelection(1);
        type(kyc, R.id.editKycIdNumber, "1990123456789");
        click(kyc, R.id.btnSubmitKyc);
        // With no photos taken, submitting is refused, and the toast names the document front
        // first.
        assertEquals("Document front / passport identity page is required", ShadowToast.getTextOfLatestToast());
        // For each capture, the test writes 4096 bytes to the intent's EXTRA_OUTPUT URI the way a
        // camera app would, then returns RESULT_OK with no data, since the image is already at
        // that URI.
        for (int button : new int[]{R.id.btnCaptureKycDocumentFront, R.id.btnCaptureKycDocumentBack,
                R.id.btnCaptureKycSelfie}) {
            click(kyc, button);
            Intent camera = Ui.nextActivity(kyc);
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
            try (OutputStream photo = kyc.getContentResolver().openOutputStream(
                    camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
                photo.write(new byte[4096]);
            }
            shadowOf(kyc).receiveResult(camera, Activity.RESULT_OK, null);
        }
        click(kyc, R.id.btnSubmitKyc);
        // The upload and the save run asynchronously, so the test polls for the pending status.
        Ui.waitUntil(() -> "pending".equals(TestData.value("users/" + uid + "/kyc/status")));
        Map<?, ?> record = (Map<?, ?>) TestData.value("users/" + uid + "/kyc");
        assertEquals("National ID / NID", record.get("idType"));
        // Stored paths sit under kyc/<uid>/, and each file name marks its side, as in
        // document_back.jpg.
        assertTrue(String.valueOf(record.get("selfiePath")).startsWith("kyc/" + uid + "/"));
        assertTrue(String.valueOf(record.get("documentBackPath")).endsWith("document_back.jpg"));
        assertEquals("Verification status: Pending", text(kyc, R.id.tvKycStatus));

        // Reopened for the same user while the status is pending, the form is locked: the submit
        // button and the ID field are disabled.
        Activity locked = start(new Intent(kyc, KycVerificationActivity.class).putExtra("PROFILE_USER_ID", uid));
        assertFalse(locked.findViewById(R.id.btnSubmitKyc).isEnabled());
        assertFalse(locked.findViewById(R.id.editKycIdNumber).isEnabled());

        // A second user with a name but no KYC record; submitting for them is refused, and no node
        // is written.
        TestData.db("users/other/name").setValue("Rafi");
        Activity other = start(new Intent(kyc, KycVerificationActivity.class).putExtra("PROFILE_USER_ID", "other"));
        click(other, R.id.btnSubmitKyc);
        assertEquals("You can only verify your own profile", ShadowToast.getTextOfLatestToast());
        assertNull(TestData.value("users/other/kyc"));
    }

    @Test
    public void monetizationCountsReelsViewsFollowersAndWatchTimeAndAppliesOnlyWhenAllAreMet() throws Exception {
        Map<String, Object> posts = new HashMap<>();
        // There are 499 reels at 20 views each, 9980 views in all. The photo post has no postType
        // and the other user's reel has a different owner, so the 90,000 views on each are not
        // counted, as the 9980 figure shows.
        for (int i = 0; i < 499; i++) posts.put("posts/r" + i, post(uid, "reel", 20));
        posts.put("posts/photo", post(uid, null, 90_000));
        posts.put("posts/others", post("someone", "reel", 90_000));
        // Exactly 1000 followers meets the threshold and is marked with ✓.
        posts.put("users/" + uid + "/followersCount", 1000);
        // Totals stored on the profile count the same reels, so they are not added on top.
        posts.put("users/" + uid + "/reelCount", 499);
        posts.put("users/" + uid + "/totalVideoViews", 9980);
        // A null path addresses the root, so one updateChildren call writes every path in the map
        // together.
        TestData.db(null).updateChildren(posts);
        // Watch time is given in seconds for today's UTC epoch day: 2000 × 3600 seconds is shown
        // as 2000.0000 hours.
        ReplacementServer.addWatchTime(uid, java.time.LocalDate.now(java.time.ZoneOffset.UTC).toEpochDay(), 2000L * 3600);

        Activity below = fromHome("Monetization");
        Ui.waitUntil(() -> screenText(below).contains("NOT ELIGIBLE"));
        String shown = screenText(below);
        assertTrue(shown, shown.contains("499 / 500") && shown.contains("9980 / 10000") && shown.contains("1000 / 1000  ✓"));
        assertTrue(shown, shown.contains("2000.0000 / 2000 Hours"));
        // While any threshold is unmet, no Apply button is shown.
        assertTrue(buttons(below, "💰 Apply for Monetization").isEmpty());

        // Reel r499 is the 500th, adding 20 views for 10000. The profile totals stay at 499 and
        // 9980, so reaching both thresholds here comes from the posts alone.
        TestData.db("posts/r499").setValue(post(uid, "reel", 20));
        Activity met = fromHome("Monetization");
        Ui.waitUntil(() -> screenText(met).contains("✅ ELIGIBLE"));
        buttons(met, "💰 Apply for Monetization").get(0).performClick();
        TestData.idle();
        assertEquals("pending", TestData.value("users/" + uid + "/monetization/status"));
        assertTrue(screenText(met).contains("APPLICATION SUBMITTED"));
    }

    // ---- the user's hands on Home and the screens ----

    /** Opens Home, taps its more menu and the item; null when the menu does not list it. */
    private static Activity fromHome(String item) throws Exception {
        // Home is built fresh on each call, so its menu reflects the database as it stands,
        // including any role just set.
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets Home finish its startup work before the more button is tapped.
        TestData.idle();
        click(home, R.id.moreButton);
        if (!chooseMenuItem(item)) return null;
        return start(Ui.nextActivity(home));
    }

    private static boolean chooseMenuItem(String title) {
        // Reads the most recently shown popup menu, so this must be called right after a tap that
        // opens one.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // contentEquals compares the CharSequence title. The first match wins, and its
            // listener is called directly rather than through a view click.
            if (title.contentEquals(item.getTitle())) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return true;
            }
        }
        return false;
    }


    private static void pickDate(Activity activity, int field, int year, int month, int day) {
        click(activity, field);
        // The field's tap is expected to show a DatePickerDialog as the latest dialog. The month
        // passed in is zero-based.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
    }

    /** A picked file as a document provider hands it over: a content URI with its type. */
    private static Uri fileUri(String name, int size) throws Exception {
        // The file is written in the cache's kyc_camera folder, because FileProvider.getUriForFile
        // throws for files outside the paths its authority serves.
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "kyc_camera");
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.lanvarex.bondi.fileprovider", file);
    }

    private static <T extends View> List<T> views(Activity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    /**
     * Walks depth-first, adding each matching view before its children, so results follow
     * on-screen tree order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Buttons and EditTexts are TextViews too, so their text is included; each view's text ends
     * with a newline.
     */
    private static String screenText(Activity activity) {
        StringBuilder all = new StringBuilder();
        for (TextView view : views(activity, TextView.class)) all.append(view.getText()).append('\n');
        return all.toString();
    }

    /**
     * A button counts only when its label matches exactly and it is shown, which keeps hidden rows
     * out of the result.
     */
    private static List<Button> buttons(Activity activity, String label) {
        List<Button> found = new ArrayList<>();
        for (Button button : views(activity, Button.class)) {
            if (label.contentEquals(button.getText()) && button.isShown()) found.add(button);
        }
        return found;
    }

    private static Button button(Activity activity, String label) {
        // Throws IndexOutOfBoundsException when no matching button is visible.
        return buttons(activity, label).get(0);
    }

    /** The one child of a database node. */
    private static Map<?, ?> only(String path) {
        Map<?, ?> children = (Map<?, ?>) TestData.value(path);
        // Fails the test unless the node holds exactly one child, then returns that child as a
        // map.
        assertEquals(1, children.size());
        return (Map<?, ?>) children.values().iterator().next();
    }

    /** A withdrawal request as WithdrawalActivity writes it, from another user's phone. */
    private static void withdrawal(String id, String method, String account, long createdAt) {
        Map<String, Object> w = new HashMap<>();
        w.put("withdrawalId", id);
        // Owned by "payee", not by the signed-in user, so the admin list must show requests that
        // other users made.
        w.put("userId", "payee");
        w.put("amount", 40.0);
        w.put("paymentMethod", method);
        w.put("accountNumber", account);
        w.put("status", "pending");
        w.put("createdAt", createdAt);
        TestData.db("withdrawals/" + id).setValue(w);
    }

    /** A pending campaign as AdsCampaignActivity writes it (its media left out). */
    private static void campaign(String id, String name) {
        Map<String, Object> c = new HashMap<>();
        c.put("campaignId", id);
        c.put("advertiserId", "advertiser");
        c.put("campaignName", name);
        c.put("adText", "Offer");
        c.put("budget", 500.0);
        // Stored as an integer 0, not a double.
        c.put("spent", 0);
        c.put("status", "pending");
        c.put("startDate", "2030-01-01");
        c.put("endDate", "2030-01-31");
        c.put("createdAt", 1L);
        TestData.db("adCampaigns/" + id).setValue(c);
    }

    /**
     * Leaves postType out when it is null, so the record matches a post with no type.
     */
    private static Map<String, Object> post(String owner, String postType, long views) {
        Map<String, Object> p = new HashMap<>();
        p.put("userId", owner);
        if (postType != null) p.put("postType", postType);
        p.put("views", views);
        return p;
    }
}
