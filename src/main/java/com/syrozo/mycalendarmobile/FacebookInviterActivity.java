/*
 * Shows a contact-invite screen whose list comes either from Facebook friend data passed in the
 * launching intent or from a CalendarLoader. The list keeps only contacts that have a Facebook uid
 * or a primary email, sorted by name. On send, contacts that carry a mobile_id are posted to the
 * home server's send_invites request. The rest go to sender, which drops those without a uid,
 * orders them by device and feeds them to Facebook apprequests dialogs in batches of SEND_LIMIT
 * through senderLoop. Email invites are posted earlier in confirmSend when includeEmailContacts
 * allows it, and close queues the calendar and then the static onFinish callback.
 */
package com.syrozo.mycalendarmobile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookInviterActivity extends InviterActivity<CalendarContact> {
    /**
     * Most uids placed in one apprequests dialog; larger selections go out as successive batches,
     * e.g. 120 contacts become dialogs of 50, 50 and 20.
     */
    public static final int SEND_LIMIT = 50;
    public static final String INTENT_QUICKMODE = "intenQuickMode";
    public static final String INTENT_FBDATA = "intentFBData";

    /**
     * Static switch shared by all instances that turns email invites on regardless of the config
     * value; it is read through includeEmailContacts.
     */
    public static boolean includeEmailOnce = false;

    protected boolean quickMode = false;

    public static boolean includeEmailContacts() {
        return(includeEmailOnce || MyCalendarActivity.getConfig().inviterIncludesEmail());
    }

    /**
     * One-shot callback shared by all instances; close hands it to runOnResume and clears it.
     */
    protected static Runnable onFinish = null;
    public static void onFinished(Runnable toRun){
        onFinish = toRun;
    }

    /**
     * Asks whether to keep inviting; senderLoop passes a runnable that retries the current batch
     * as continue, and its onCancel as skip.
     */
    public static void showFBSkipBlock(final Activity activity, final Runnable onContinue, final Runnable onSkip){
        MyCalendarActivity.getMyCalendar().showAlert(activity,
                MyCalendarActivity.translate(R.string.are_you_sure),
                MyCalendarActivity.translate(R.string.fb_skip_block_text),
                true,
                onContinue,
                onSkip,
                MyCalendarActivity.translate(R.string.continue_text),
                MyCalendarActivity.translate(R.string.skip));
    }

    @Override
    public void close(){
        super.close();
        // showCalendar is queued with runOnResume ahead of onFinish.
        MyCalendarActivity.getMyCalendar().runOnResume(new Runnable(){public void run(){
            MyCalendarActivity.getMyCalendar().showCalendar();
        }});
        if(onFinish != null){
            // The field is copied and cleared before queuing, so the callback is handed on once
            // even if close runs again.
            Runnable toRun = onFinish;
            onFinish = null;
            MyCalendarActivity.getMyCalendar().runOnResume(toRun);
        }

    }


    public FacebookInviterActivity(){
        super();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = null;
        // quickMode is read before super.onCreate, so it already holds the intent value during the
        // base setup; getDescription uses it.
        if(getIntent() != null && getIntent().getExtras() != null){
            extras = getIntent().getExtras();
            this.quickMode = extras.getBoolean(INTENT_QUICKMODE, false);
        }

        super.onCreate(savedInstanceState);

        // preload the data...
        if(extras != null){
            // The data is attached after super.onCreate. If fragment is not a
            // FacebookInviterFragment, the data is dropped. Malformed JSON is logged and leaves
            // fbData null, so onCreateLoader falls back to CalendarLoader.
            String fbData = extras.getString(INTENT_FBDATA);
            if(fbData != null){
                if(fragment instanceof FacebookInviterFragment){
                    try {
                        ((FacebookInviterFragment)fragment).fbData = new JSONArray(fbData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if(MyCalendarActivity.getMyCalendar() != null){
            // Records that the invite page was shown; this is skipped when no MyCalendarActivity
            // instance is available.
            MyCalendarActivity.getMyCalendar().updateCreateAccountStatus(MyCalendarActivity.CREATE_ACCOUNT_STEP_FBINVITEPAGESHOWN);
        }

    }


    @Override
    public InviterFragment<CalendarContact> createFragment(){
        return(new FacebookInviterFragment());
    }

    public static class FacebookInviterFragment extends InviterFragment<CalendarContact>{

        protected JSONArray fbData = null;

        @Override
        public Loader<ArrayList<CalendarContact>> onCreateLoader(int id, Bundle args) {
            // fbData decides the source: the parsed Facebook data together with the current email
            // setting, or else CalendarLoader.
            if(fbData != null){
                return(new FacebookInviterLoader(getActivity(), fbData, includeEmailContacts()));
            }
            else{
                return(new CalendarLoader(getActivity()));
            }
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<CalendarContact>> loader, ArrayList<CalendarContact> data) {
            // Keeps contacts reachable by Facebook uid or by primary email. It then sorts them by
            // name ignoring case, treating null names as empty, e.g. null, "bob", "Alice" come out
            // as null, "Alice", "bob".
            ArrayList<CalendarContact> filteredData = new ArrayList<CalendarContact>();
            for(int i=0;i<data.size(); ++i){
                CalendarContact c_contact =data.get(i);
                if(c_contact.fb_uid != null || c_contact.getPrimaryEmail() != null){
                    filteredData.add(c_contact);
                }
            }
            Collections.sort(filteredData, new Comparator<CalendarContact>(){
                public int compare(CalendarContact o1, CalendarContact o2) {

                    String nm1 = o1.getName();
                    if(nm1 == null)nm1="";
                    String nm2 = o2.getName();
                    if(nm2 == null)nm2="";
                    return nm1.compareToIgnoreCase(nm2);
                }

            });

            super.onLoadFinished(loader, filteredData);
        }


        @Override
        public int getLayout() 							{return(R.layout.contact_list_item);}

        @Override
        public String[] getLayoutFrom() 				{return(ContactsActivity.CONTACTS_SUMMARY_PROJECTION);}

        @Override
        public int[] getLayoutTo() 						{return(ContactsActivity.CONTACTS_VIEW_TARGET);}

        @Override
        public String getLayoutFromTextField() 		{return("name");}

        @Override
        public Object getValue(CalendarContact contact, String key){
            return(contact.getValue(key));
        }

        @Override
        public boolean isSelectable(CalendarContact contact){
            return(contact.allowsSelection());
        }

        /**
         * Config decides whether rows start selected and whether a select-all control is offered.
         */
        @Override
        public boolean defaultSelectAll(){return(MyCalendarActivity.getConfig().fbRequestsSelected());}
        @Override
        public boolean addSelectAll(){return(MyCalendarActivity.getConfig().fbRequestsSelectAll());}

    }

    @Override
    public String getFragmentTag(){
        return("facebookInviterFragment");
    }

    @Override
    public void trackAttempted(ArrayList<CalendarContact> i_contacts){
        // no tracking for facebook yet...
    }


    /**
     * Changes the caller's list in place: entries that are null or lack fb_uid are removed, and i
     * steps back after each removal so the next element is not skipped.
     */
    public static void sender(final Activity activity, final ArrayList<CalendarContact> contacts, final Runnable onDone, final Runnable onCancel){

        // remove all contacts without a facebook id...
        for(int i=0; i< contacts.size(); ++i){
            CalendarContact contact = contacts.get(i);
            if(contact == null || contact.fb_uid == null){contacts.remove(i); --i;}
        }

        // sort for device preferences.

        Collections.sort(contacts, new Comparator<CalendarContact>(){

            // Ranks device lists as Android 3, iOS 2, any other device 1 and none 0, and returns
            // d2-d1 so higher ranks come first. For example, Android against iOS gives 2-3 = -1,
            // which puts the Android contact ahead. Equal ranks fall back to case-insensitive name
            // order.
            public int compare(CalendarContact o1, CalendarContact o2) {
                int d1 = 0;
                int d2 = 0;

                if(o1.devices.contains("Android")){d1=3;}
                else if(o1.devices.contains("iOS")){d1=2;}
                else if(o1.devices.size() > 0){d1=1;}

                if(o2.devices.contains("Android")){d2=3;}
                else if(o2.devices.contains("iOS")){d2=2;}
                else if(o2.devices.size() > 0){d2=1;}


                if(d1 != d2)return(d2-d1);

                String nm1 = o1.getName();
                if(nm1 == null)nm1="";
                String nm2 = o2.getName();
                if(nm2 == null)nm2="";
                return nm1.compareToIgnoreCase(nm2);
            }

        });


        senderLoop(activity, contacts, onDone, onCancel);
    }

    /**
     * Sends one batch per call and re-enters itself from the dialog callback, so batches are shown
     * one after another; an empty list runs onDone, if one was given.
     */
    public static void senderLoop(final Activity activity,final ArrayList<CalendarContact> contacts, final Runnable onDone, final Runnable onCancel){
        if(contacts.size() > 0){
            Bundle params = new Bundle();

            JSONObject data = new JSONObject();
            try{
                // The payload data and the message text are the same for every batch; the message
                // comes from config.
                data.putOpt("type", "invite");
            }catch(JSONException e){e.printStackTrace();}
            try{
                data.putOpt("version", "new");
            }catch(JSONException e){e.printStackTrace();}

            params.putString("new_style_message", "true");
            String message = MyCalendarActivity.getConfig().getRequestText();
            params.putString("message",  message);
            params.putString("data", data.toString());

            // subList is a view, so clearing it after copying removes the batch from contacts.
            // pending keeps the batch for a retry, while uids skips any entry without fb_uid.
            List<CalendarContact> splice = contacts.subList(0, Math.min(contacts.size(),SEND_LIMIT));
            final ArrayList<CalendarContact> pending = new ArrayList<CalendarContact>();
            ArrayList<String> uids = new ArrayList<String>();
            for(int i=0; i< splice.size(); ++i){
                if(splice.get(i).fb_uid != null)uids.add(splice.get(i).fb_uid);
                pending.add(splice.get(i));
            }
            splice.clear();

            // Recipients are passed as one comma-separated string, e.g. uids A and B give "A,B".
            params.putString("to", TextUtils.join(",",uids));

            MyCalendarActivity.getFacebook(MyCalendarActivity.getFBLangAppId()).dialog(activity, "apprequests", params, new Facebook.DialogListener(){

                public void onFacebookError(FacebookError e) {
                }

                public void onError(DialogError e) {
                }

                public void onComplete(Bundle values) {
                    String request = null;
                    ArrayList<String> to_ids = new ArrayList<String>();

                    // Recipient keys are read as to[0], to[1] and so on until the first missing
                    // index, so a gap ends the list; a reply without a request key counts as no
                    // invites.
                    if(values != null && values.containsKey("request")){
                        request = values.getString("request");
                        for(int i=0; values.containsKey("to["+i+"]");++i){
                            String to_id = values.getString("to["+i+"]");
                            if(to_id!=null)to_ids.add(to_id);
                        }
                    }
                    if(request == null || to_ids.size() <= 0){
                        // no one was invited...
                        showFBSkipBlock(activity,new Runnable(){public void run(){
                            // Continue puts the unsent batch back at the front and shows it again.
                            contacts.addAll(0, pending);
                            senderLoop(activity, contacts, onDone, onCancel);
                        }},onCancel);
                        return;
                    }
                    else{
                        // The count is only updated when the activity passed in is this inviter.
                        if(activity instanceof FacebookInviterActivity){
                            ((FacebookInviterActivity) activity).invitesAttempted += to_ids.size();
                        }
                        // Each request id joins the request and the recipient uid, e.g. request R
                        // and uid A give R_A; every uid is marked sent before the import data is
                        // saved once.
                        ArrayList<String> request_ids = new ArrayList<String>();
                        for(int i=0; i<to_ids.size();++i){
                            request_ids.add(request+"_"+to_ids.get(i));
                            FacebookInviterLoader.sentRequest(to_ids.get(i));
                        }
                        FacebookInviterLoader.saveImportData();
                        MyCalendarActivity.getMyCalendar().sentFBRequests(request_ids);

                        // Moves on to the next batch from what remains in contacts.
                        senderLoop(activity, contacts, onDone, onCancel);

                        return;

                    }
                }

                public void onCancel() {
                }});
        }
        else{
            if(onDone != null)onDone.run();
        }
    }

    @Override
    public void send(final ArrayList<CalendarContact> contacts) {
        // Contacts with a mobile_id are sent through the home server and removed from the list,
        // with i stepped back; only those left reach sender.
        JSONObject inviteData = new JSONObject();
        for(int i=0; i<contacts.size(); ++i){
            CalendarContact c_contact = contacts.get(i);

            String mobileId = c_contact.mobile_id;

            if(mobileId != null){
                try {
                    inviteData.put(mobileId, c_contact.getName());
                    if(c_contact.fb_uid != null)FacebookInviterLoader.sentRequest(c_contact.fb_uid);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                contacts.remove(i);
                --i;
            }
        }

        // The server request and count update happen only when at least one mobile_id was found.
        // invitesAttempted grows by the number of distinct keys, so contacts sharing a mobile_id
        // count once.
        if(inviteData.length() > 0){
            FacebookInviterLoader.saveImportData();

            HashMap<String,String> params = new HashMap<String, String>();
            params.put("contacts", inviteData.toString());
            MyCalendarActivity.homeRequest("send_invites", params, null);
            invitesAttempted += inviteData.length();
        }

        // send any through facebook
        sender(this, contacts, new Runnable(){public void run() {
            close();
        }}, null);

    }

    @Override
    public void confirmSend(final ArrayList<CalendarContact> contacts, final Runnable onConfirm) {
        // Email invites are sent here before onConfirm and the contacts are not removed, so they
        // still go on to send; duplicate emails collapse into one key of emailData.
        JSONObject emailData = new JSONObject();
        if(includeEmailContacts()){
            for(int i=0; i<contacts.size(); ++i){
                CalendarContact c_contact = contacts.get(i);

                String primaryEmail = c_contact.getPrimaryEmail();

                if(primaryEmail != null){
                    try {
                        emailData.put(primaryEmail, c_contact.getName());
                        FacebookInviterLoader.sentRequest(primaryEmail);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }

        if(emailData.length() > 0){
            FacebookInviterLoader.saveImportData();

            HashMap<String,String> params = new HashMap<String, String>();
            params.put("email_contacts", emailData.toString());
            MyCalendarActivity.homeRequest("invite_emails", params, null);
            invitesAttempted += emailData.length();
        }

        // onConfirm runs whether or not any email was sent.
        onConfirm.run();
    }

    @Override
    public void onNoneSelected() {
        MyCalendarActivity.getMyCalendar().showAlert(this,
                MyCalendarActivity.translate(R.string.havent_selected_anyone),
                MyCalendarActivity.translate(R.string.select_some_contacts), false, null);
    }

    @Override
    public String getDescription() {
        // quickMode chooses the unconfirmed-friends text over the usual description.
        return(
                this.quickMode?
                        MyCalendarActivity.translate(R.string.friends_not_confirmed):
                            MyCalendarActivity.translate(R.string.facebook_inviter_description));
    }
}
