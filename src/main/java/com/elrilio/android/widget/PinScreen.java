/*
 * Full-screen overlay that takes a 4-digit PIN in one of three modes and reports the outcome to a
 * host through Callback. openPinScreen stores the mode and credentials, and setScreen then lays
 * out the title, buttons and email label, clears the entry and shows the overlay. pinSet runs when
 * ChoosePinWidget completes a PIN. It moves CREATE to REENTER while holding the first PIN, hands a
 * matching second entry to createPin, and passes VERIFY entries to verifyPin. Failed verify
 * attempts are counted in default SharedPreferences, so the count outlives this view until
 * clearPinAttempt resets it.
 */
package com.elrilio.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.elrilio.android.R;
import com.elrilio.android.model.Credentials;
import com.elrilio.android.utils.KeyboardUtils;

public class PinScreen extends FrameLayout implements ChoosePinWidget.Callback
{
    public interface Callback
    {
        void createPin(String pin, Credentials credentials);

        void verifyPin(String pin, Credentials credentials);

        void logout();
    }

    public enum TypeOfPinScreen{
        CREATE, //set a new pin
        REENTER, //verify the new pin by reentering it
        VERIFY //verify your old pin
    }

    /**
     * The stored count is compared with this limit. A first failure gives 1 and an incorrect
     * title, a second gives 2 and the last-attempt title, and a third gives 3 and a logout, hence
     * three attempts.
     */
    private static final int MAX_PIN_ATTEMPT_BEFORE_LOGOUT = 2; //3 attempts

    /**
     * Preference key under which the failed-attempt count persists; an absent key reads as 0.
     */
    private static final String PREFERENCIES_PIN_ATTEMPT_COUNT_KEY="preferencies_pin_attempt_count_key";


    private Callback m_Callback;

    private TypeOfPinScreen m_CurrentType;

    private Credentials m_CurrentCredentials;

    /**
     * Holds the first PIN typed in CREATE so pinSet can compare it with the REENTER entry.
     */
    private String m_PinToVerify; //the pin to verify when the re-enter screen appears


    @BindView(R.id.choose_pin_widget) ChoosePinWidget m_ChoosePinWidget;

    @BindView(R.id.screen_title_pin) TextView m_TitlePinTextView;

    @BindView(R.id.logoutBtn) Button m_LogoutBtn;

    @BindView(R.id.repeatPinBtn) Button m_StartOverBtn;

    @BindView(R.id.user_email) TextView m_UserEmail;



    public PinScreen(Context context)
    {
        super(context);
        init();
    }

    public PinScreen(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PinScreen(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PinScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Every constructor ends here; the layout is added before ButterKnife.bind because binding
     * finds the inflated child views by id.
     */
    private void init()
    {
        final LayoutInflater inflater = LayoutInflater.from(getContext());

        addView(inflater.inflate(R.layout.pin_component, this, false));

        ButterKnife.bind(this);

        m_ChoosePinWidget.setPinLength(4); //4-digit pin

        m_ChoosePinWidget.setCallback(this); //set the pin callback to this

        // Returning true consumes touches on the overlay so they do not fall through to views
        // behind it.
        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                return true;
            }
        });
    }

    public void setCallback(Callback callback){
        this.m_Callback=callback;
    }

    public boolean isPinScreenOpen(){
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Also used internally to switch modes, which redraws the whole screen.
     */
    public void openPinScreen(TypeOfPinScreen type, Credentials credentials){

        m_CurrentType=type;
        m_CurrentCredentials=credentials;

        setScreen();
    }

    private void setScreen(){

        /*
        * Hide all the button that will not be used
        * */
        m_LogoutBtn.setVisibility(View.GONE);
        m_StartOverBtn.setVisibility(View.GONE);


        // Both buttons were hidden above, so each mode reveals only its own. REENTER leaves
        // m_PinToVerify untouched because it still holds the first PIN.
        if(m_CurrentType==TypeOfPinScreen.CREATE){
            m_TitlePinTextView.setText(R.string.screen_title_create_pin);
            m_PinToVerify=null;
        }
        else if(m_CurrentType==TypeOfPinScreen.REENTER) {
            m_StartOverBtn.setVisibility(View.VISIBLE);
            m_TitlePinTextView.setText(R.string.screen_title_reenter_pin);
        }
        else if(m_CurrentType==TypeOfPinScreen.VERIFY){
            m_LogoutBtn.setVisibility(View.VISIBLE);

            // The title warns ahead of time: with a stored count of 2, the coming try is the last.
            if(pinAttemptCount()>=MAX_PIN_ATTEMPT_BEFORE_LOGOUT) //last attempt
                m_TitlePinTextView.setText(R.string.screen_title_verify_pin_last_attempt);
            else
                m_TitlePinTextView.setText(R.string.screen_title_verify_pin);

            m_PinToVerify=null;
        }



        // Missing credentials or a missing username leave the label blank.
        if(m_CurrentCredentials==null || m_CurrentCredentials.username==null){
            m_UserEmail.setText("");
        }
        else {
            m_UserEmail.setText(getResources().getString(R.string.screen_pin_user_email,m_CurrentCredentials.username)); //add the email to the custom label
        }

        // Any partial entry is cleared and the keyboard is raised so typing can start at once.
        m_ChoosePinWidget.erasePin();
        setVisibility(View.VISIBLE);

        KeyboardUtils.showKeyboard(m_ChoosePinWidget.getInputView());


    }

    private int pinAttemptCount(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        return  prefs.getInt(PREFERENCIES_PIN_ATTEMPT_COUNT_KEY, 0);
    }

    /**
     * CREATE clears the entry, and REENTER restarts at CREATE. VERIFY records a failed attempt: a
     * stored 0 becomes 1 (incorrect title), 2 warns of the last try, and 3 tells the host to log
     * out.
     */
    @OnClick(R.id.repeatPinBtn)
    public void repeatPin(){

        if(m_CurrentType==TypeOfPinScreen.CREATE){ //repeat pin
            m_ChoosePinWidget.erasePin(); // erase what was there
            m_PinToVerify=null;
        }
        else if(m_CurrentType==TypeOfPinScreen.REENTER){ //new pin
            m_ChoosePinWidget.erasePin();
            openPinScreen(TypeOfPinScreen.CREATE, m_CurrentCredentials);
        }
        else if(m_CurrentType==TypeOfPinScreen.VERIFY){

            m_ChoosePinWidget.erasePin(); // erase what was there
            m_PinToVerify=null;

            int count=incrementPinAttempt(); //increment
            warningShakeWidget(m_ChoosePinWidget); //execute animation

            if(count<MAX_PIN_ATTEMPT_BEFORE_LOGOUT)
                m_TitlePinTextView.setText(R.string.screen_title_incorrect_pin);
            else if(count==MAX_PIN_ATTEMPT_BEFORE_LOGOUT) //last attempt
                m_TitlePinTextView.setText(R.string.screen_title_verify_pin_last_attempt);
            else
                m_Callback.logout(); //too many attempt
        }


        KeyboardUtils.showKeyboard(m_ChoosePinWidget.getInputView());
    }

    /**
     * apply writes asynchronously, so the incremented value is returned directly instead of being
     * reread.
     */
    private int incrementPinAttempt(){
        int current=pinAttemptCount();
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        edit.putInt(PREFERENCIES_PIN_ATTEMPT_COUNT_KEY, ++current).apply();
        return current;
    }


    @OnClick(R.id.logoutBtn)
    public void logout(){
        m_Callback.logout();
    }



    /**
     * Resets the failed-attempt count so the next VERIFY starts with full attempts.
     */
    public void clearPinAttempt(){

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        edit.putInt(PREFERENCIES_PIN_ATTEMPT_COUNT_KEY, 0).apply();
    }

    /**
     * Clears the entry and the held first PIN before hiding, so reopening starts empty.
     */
    public void closePinScreen(){
        KeyboardUtils.hideKeyboard(m_ChoosePinWidget.getInputView());

        m_PinToVerify=null;
        m_ChoosePinWidget.erasePin();
        setVisibility(View.GONE);
    }

    @Override
    public void pinSet(String pin)
    {

        if(m_CurrentType==TypeOfPinScreen.VERIFY){

            if(m_Callback!=null)
                m_Callback.verifyPin(pin, m_CurrentCredentials);//verify pin
        }
        else if(m_CurrentType==TypeOfPinScreen.REENTER){

            // With no first PIN held there is nothing to compare, so the flow restarts at CREATE.
            if(m_PinToVerify==null){
                openPinScreen(TypeOfPinScreen.CREATE, m_CurrentCredentials);
            }
            else if(!m_PinToVerify.equals(pin)){ //different

                // On a mismatch the screen stays in REENTER with the first PIN kept, so only the
                // second entry is retried.
                m_ChoosePinWidget.erasePin();
                warningShakeWidget(m_ChoosePinWidget);
                m_TitlePinTextView.setText(R.string.screen_title_create_pin_not_same);

            }
            else { //same

                if(m_Callback!=null)
                    m_Callback.createPin(pin, m_CurrentCredentials); //set pin
            }

        }
        else if(m_CurrentType==TypeOfPinScreen.CREATE){

            // setScreen's REENTER branch does not clear this value, so the first PIN survives into
            // the comparison.
            m_PinToVerify=pin;
            openPinScreen(TypeOfPinScreen.REENTER, m_CurrentCredentials);
        }

    }

    /**
     * Shakes the view for 600 ms after a 250 ms delay.
     */
    private void warningShakeWidget(View view){

        YoYo.with(Techniques.Shake)
                .delay(250)
                .duration(600)
                .playOn(view);
    }

    /**
     * Shows a long Snackbar for the given string resource, with its text recolored red.
     */
    private void showWarning(int id){

        Snackbar snackbar = Snackbar.make(this, id, Snackbar.LENGTH_LONG);

        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.RED);

        snackbar.show();
    }
}
