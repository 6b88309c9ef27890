/*
 * Shared base for the on-screen keyboards of the FreeWriterIme service. It takes the editor start,
 * finish and selection callbacks the service forwards, restyles the Enter, symbol and voice keys
 * of the ZenvetiaSkb that a subclass returns from getKeyboard, and routes function-key codes in
 * onKey to the service. setInputMethodService must run first, because most methods use
 * mInputMethodService without a null check. showOptionsMenu registers a home-key broadcast
 * receiver for as long as its dialog lives, and every unregister path checks
 * mBoolReceiverUnregistered first, so each registration is removed at most once. Subclasses supply
 * the keyboard model, the input view and the composing-text reset.
 */
package com.zenvetia.ime.freewriter.keyboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zenvetia.ime.freewriter.Const;
import com.zenvetia.ime.freewriter.FreeWriterIme;
import com.zenvetia.ime.freewriter.ImeShareProcess;
import com.zenvetia.ime.freewriter.PenKeyboard;
import com.zenvetia.ime.freewriter.PenKeyboardView;
import com.zenvetia.ime.freewriter.ZenvetiaSkb;
import com.zenvetia.ime.freewriter.R;
import com.zenvetia.ime.freewriter.Utility;
import com.zenvetia.ime.freewriter.handwrite.FullscreenHandwriteKeyboard;
import com.zenvetia.ime.freewriter.preference.PPSettingsActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseKeyboard implements PenKeyboardView.OnKeyboardActionListener {

    private static final String TAG = "BaseKeyboard";
    /**
     * Editor imeOptions from the latest onStartInput or onStartInputView; refreshEnterKeyIcon
     * reads it to pick the Enter key's label or icon.
     */
    private int mLastImeOption = 0;

    protected Dialog mOptionsDialog;
    /**
     * Static, so the editor stored by any keyboard's onStartInput is seen by every BaseKeyboard
     * instance.
     */
    protected static EditorInfo mCurrentEditor;
    /**
     * Static; set to the new selection end in onUpdateSelection.
     */
    protected static int mCurrentCursorPos;
    protected Toast mToast;
    protected static final int VOICE_INPUT = -401;
    protected static final int KEYCODE_SYMBOL = -107;
    protected static final int KEYCODE_SWITCH_KEYBOARD = -106;
    protected static final int KEYCODE_SWITCH_FULLSCREEN = -800;
    /**
     * Equal to the character codes of space and newline, so these keys are searched for and
     * matched by their character value.
     */
    protected static final int KEYBOARD_SPACE = 32;
    protected static final int KEYCODE_ENTER = 10;

    protected TextView mPreviewText = null;
    protected int mPreviewTextSizeLarge = 0;
    protected FreeWriterIme mInputMethodService = null;
    protected PopupWindow mPreviewPopup = null;
    /**
     * Cleared to the empty string whenever the preview popup reference is dropped.
     */
    protected String SecondChoice = "";
    private boolean mBoolEnableKeyboardSwitch = true;
    /**
     * Static, so setKeyBoardSource on one keyboard changes the value that every instance reads.
     */
    protected static boolean mBoolFromChineseKeyBoard = false;

    private final IntentFilter mHomeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    /**
     * True once mHomePressReceiver has been unregistered and false right after it is registered in
     * showOptionsMenu. Each unregister path checks and sets it first, so a dialog's close paths
     * never unregister the receiver twice.
     */
    private boolean mBoolReceiverUnregistered;
    /**
     * Registered only while the options dialog exists. When the system closes dialogs because Home
     * was pressed and the dialog is showing, it unregisters itself and dismisses the dialog.
     */
    private final BroadcastReceiver mHomePressReceiver = new BroadcastReceiver() {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        if ((mOptionsDialog != null) && (mOptionsDialog.isShowing())) {
                            // The flag is set here before the dismiss, so the dialog's dismiss
                            // listener finds it true and skips its own unregister.
                            if ((mHomePressReceiver != null) && !mBoolReceiverUnregistered) {
                                mBoolReceiverUnregistered = true;
                                try {
                                    BaseKeyboard.this.mInputMethodService.unregisterReceiver(mHomePressReceiver);
                                } catch (Exception ignored) {
                                    ignored.printStackTrace();
                                }
                            }

                            mOptionsDialog.dismiss();
                        }

                    }
                }
            }
        }
    };

    /**
     * Writes the static flag, so the value changes for all instances.
     */
    public void setKeyBoardSource(boolean fromChineseKeyboard) {
        mBoolFromChineseKeyBoard = fromChineseKeyboard;
    }

    public void setKeyboardSwitchEnable(boolean enable) {
        mBoolEnableKeyboardSwitch = enable;
    }

    public boolean getKeyBoardSource() {
        return mBoolFromChineseKeyBoard;
    }

    /**
     * Hides the popup if it is visible, then drops the reference and clears SecondChoice. Does
     * nothing when there is no popup.
     */
    public void DismissPreviewPopup() {
        if (mPreviewPopup != null) {
            if (mPreviewPopup.isShowing()) {
                mPreviewPopup.dismiss();
            }
            mPreviewPopup = null;
            SecondChoice = "";
        }
    }

    /**
     * to get the Enter key
     */
    private ZenvetiaSkb.SkbKey getEnterKey() {
        ZenvetiaSkb keyboard = getKeyboard();

        if (keyboard == null)
            return null;
        return (ZenvetiaSkb.SkbKey) keyboard.searchKey(KEYCODE_ENTER);
    }

    /**
     * to get the Symbol key
     */
    protected ZenvetiaSkb.SkbKey getSymbolKey() {
        ZenvetiaSkb keyboard = getKeyboard();

        if (keyboard == null)
            return null;
        return (ZenvetiaSkb.SkbKey) keyboard.searchKey(KEYCODE_SYMBOL);
    }

    /**
     * update the icon of Enter key
     */
    protected void refreshEnterKeyIcon() {
        // Returns without changes when the keyboard model or its Enter key is absent.
        ZenvetiaSkb.SkbKey enterKey = getEnterKey();
        Resources r = mInputMethodService.getResources();

        // Update the label on the enter key, depending on what the application
        // says it will do.
        if (enterKey != null) {
            // Every label and icon field is cleared first, so nothing left from a previous
            // editor's action survives. The switch then sets either a label or icons.
            enterKey.popupCharacters = null;
            enterKey.popupResId = 0;
            enterKey.text = null;
            enterKey.iconPreview = null;
            enterKey.icon = null;
            enterKey.label = null;

            // Adding IME_FLAG_NO_ENTER_ACTION to the mask makes flagged options match no case, so
            // they fall to the default Enter icon. Example: IME_ACTION_SEARCH (3) with the flag
            // (0x40000000) masks to 0x40000003, and the default branch runs.
            switch (mLastImeOption & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
                case EditorInfo.IME_ACTION_GO:
                    enterKey.label = r.getText(R.string.label_go_key);
                    break;
                case EditorInfo.IME_ACTION_NEXT:
                    enterKey.label = r.getText(R.string.label_next_key);
                    break;
                case EditorInfo.IME_ACTION_SEARCH:
                    enterKey.iconPreview = r.getDrawable(R.drawable.hw_search_popup);
                    // The preview drawable gets bounds at its intrinsic size; a Drawable draws
                    // only inside its bounds, which start empty.
                    enterKey.iconPreview.setBounds(0, 0, enterKey.iconPreview.getIntrinsicWidth(), enterKey.iconPreview.getIntrinsicHeight());

                    enterKey.icon = r.getDrawable(R.drawable.hw_search);
                    break;
                case EditorInfo.IME_ACTION_SEND:
                    enterKey.label = r.getText(R.string.label_send_key);
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    enterKey.label = r.getText(R.string.label_done_key);
                    break;
                default:
                    enterKey.iconPreview = r.getDrawable(R.drawable.handwriting_ico_enter_popup);
                    enterKey.iconPreview.setBounds(0, 0, enterKey.iconPreview.getIntrinsicWidth(), enterKey.iconPreview.getIntrinsicHeight());

                    enterKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.hw_enter);
                    break;
            }
        }
    }

    /**
     * enable the voice function
     */
    protected void enableVoice(ZenvetiaSkb iSkb, boolean iBoolEnable) {
        // When the layout has no voice key, the fullscreen-switch key fills the same slot.
        ZenvetiaSkb.SkbKey impl_voiceicon_key = (ZenvetiaSkb.SkbKey) iSkb.searchKey(VOICE_INPUT);
        if (impl_voiceicon_key == null) {
            impl_voiceicon_key = (ZenvetiaSkb.SkbKey) iSkb.searchKey(KEYCODE_SWITCH_FULLSCREEN);
        }
        ZenvetiaSkb.SkbKey impl_space_key = (ZenvetiaSkb.SkbKey) iSkb.searchKey(KEYBOARD_SPACE);

        if (impl_voiceicon_key != null && impl_space_key != null) {
            // Disabling hides the voice key by clearing its icons and setting its height to 0, and
            // the space key grows left over the freed slot. The x comparison keeps repeated calls
            // from widening it twice. Example: voice at x=100, width 80, and space at x=180, width
            // 120, give space x=100, width 200; a second call leaves that unchanged.
            if (!iBoolEnable) {
                impl_voiceicon_key.icon = null;
                impl_voiceicon_key.iconPreview = null;
                impl_voiceicon_key.height = 0;
                if (impl_space_key.x != impl_voiceicon_key.x) {
                    impl_space_key.x = impl_voiceicon_key.x;
                    impl_space_key.width = impl_space_key.width + impl_voiceicon_key.width;
                }
            } else {
                impl_voiceicon_key.icon = mInputMethodService.getResources().getDrawable(R.drawable.general_voice_keyboard_mic);
                impl_voiceicon_key.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.general_voice_subtype_mic);
                impl_voiceicon_key.iconPreview.setBounds(0, 0, impl_voiceicon_key.iconPreview.getIntrinsicWidth(), impl_voiceicon_key.iconPreview.getIntrinsicHeight());
                impl_voiceicon_key.height = impl_space_key.height;
                impl_space_key.x = impl_voiceicon_key.x + impl_voiceicon_key.width;
                impl_space_key.width = (int) ((double) impl_voiceicon_key.width * 1.5);
            }
        }
    }

    /**
     * Records the editor's options and stores the editor in the shared static field.
     */
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        mLastImeOption = attribute.imeOptions;
        BaseKeyboard.mCurrentEditor = attribute;
    }

    /**
     * Runs each time the keyboard view starts for an editor. It re-reads the options and restyles
     * the Enter and symbol keys, but only when the service is set.
     */
    public void onStartInputView(EditorInfo attribute, boolean restarting) {

        mLastImeOption = attribute.imeOptions;

        if (mInputMethodService != null) {
            refreshEnterKeyIcon();
            ZenvetiaSkb.SkbKey symbolKey = getSymbolKey();
            if (symbolKey != null) {
                // The symbol key gets a null label and drawn icons, both bounded at their
                // intrinsic sizes.
                symbolKey.label = null;
                symbolKey.icon = mInputMethodService.getResources().getDrawable(R.drawable.emoji_symbol_numa_normal);
                symbolKey.iconPreview = mInputMethodService.getResources().getDrawable(R.drawable.symbol_numa_popup);
                symbolKey.icon.setBounds(0, 0, symbolKey.icon.getIntrinsicWidth(), symbolKey.icon.getIntrinsicHeight());
                symbolKey.iconPreview.setBounds(0, 0, symbolKey.iconPreview.getIntrinsicWidth(), symbolKey.iconPreview.getIntrinsicHeight());
            }
        }
    }

    /**
     * set the the InputMethodService
     */
    public void setInputMethodService(FreeWriterIme impl) {
        // Also creates a fresh long-duration Toast with the app name as text. onKey later replaces
        // that text before showing it.
        mInputMethodService = impl;
        if (mToast != null)
            mToast = null;
        mToast = Toast.makeText(mInputMethodService.getApplicationContext(), R.string.app_name, Toast.LENGTH_LONG);
    }

    /**
     * Returns the InputMethodService.
     */
    public InputMethodService getIME() {
        return mInputMethodService;
    }

    public void onCreate() {
        // Do Nothing
    }

    public void onDestroy() {
        // Do Nothing
    }

    /**
     * Create the view for this IME. This is called once when the IME is initialized.
     */
    @Override
    public View onCreateInputView() {
        return null;
    }

    /**
     * Initialize the interface for this IME.
     */
    public void onInitializeInterface() {
        // Passes the service to ImeShareProcess.setService.
        ImeShareProcess.setService(mInputMethodService);
    }

    /**
     * This is called when the user is done editing a field. We can use this to reset our state.
     */
    public void onFinishInput() {
        // Do Nothing
    }

    /**
     * Closes everything this keyboard may have opened: the options dialog, the service's
     * switch-keyboard menu and the preview popup. Dismissing the dialog fires its dismiss
     * listener, which unregisters the home receiver.
     */
    public void onFinishInputView(boolean finishingInput) {
        if ((mOptionsDialog != null) && (mOptionsDialog.isShowing()))
            mOptionsDialog.dismiss();

        if (mInputMethodService != null) mInputMethodService.hideSwitchKeyboardMenu();

        if ((mPreviewPopup != null) && (mPreviewPopup.isShowing()))
            mPreviewPopup.dismiss();

        // The reference is dropped even when the popup was not showing.
        mPreviewPopup = null;

        SecondChoice = "";
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Do Nothing
    }

    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {

        mCurrentCursorPos = newSelEnd;

        // If the current selection in the text view changes, we should
        // clear whatever candidate text we have.
        if ((candidatesEnd != candidatesStart) && (candidatesStart >= 0) && (candidatesEnd > 0) && (newSelStart != candidatesEnd || newSelEnd != candidatesEnd)) {
            InputConnection ic = mInputMethodService.getCurrentInputConnection();
            if (ic != null) ic.finishComposingText();
        }
    }

    protected abstract ZenvetiaSkb getKeyboard();

    /**
     * downUpKeyEvents
     */
    public void keyDownUp(int keyEventCode) {
        // Sends a down event and then an up event for an Android key code. Nothing is sent when no
        // editor connection exists.
        InputConnection ic = mInputMethodService.getCurrentInputConnection();

        if (ic != null) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
        }
    }

    /**
     * Helper to determine if a given key code is a function key.
     */
    protected boolean isFunctionKey(int primaryCode) {
        // Lists the codes treated as function keys. onKey below handles most of them itself.
        if ((primaryCode == KEYCODE_SWITCH_FULLSCREEN) || (primaryCode == VOICE_INPUT) || (primaryCode == Const.KEYCODE_SWITCH_SKB) || (primaryCode == -5) || (primaryCode == -3) || (primaryCode == KEYCODE_ENTER) || (primaryCode == KEYBOARD_SPACE) || (primaryCode == Const.KEYCODE_OPTIONS) || (primaryCode == -109) || (primaryCode == KEYCODE_SYMBOL) || (primaryCode == KEYCODE_SWITCH_KEYBOARD)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false for every key, so it reports that it handled no hardware key event.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Fetched once, but only the space branch uses it. Codes matching no branch are ignored
        // here.
        InputConnection ic = mInputMethodService.getCurrentInputConnection();
        if (primaryCode == KEYCODE_SWITCH_FULLSCREEN) {
            // Fullscreen handwriting needs the draw-over-other-apps permission. Without it, a
            // toast asks for the permission and the system overlay-permission screen opens for
            // this package; FLAG_ACTIVITY_NEW_TASK is required because a service, not an activity,
            // starts it.
            if (!Settings.canDrawOverlays(mInputMethodService)) {

                if (mToast != null) {
                    String strFmt = mInputMethodService.getString(R.string.floatingWindowPermissionRequest);
                    // The app name is inserted into the resource's format string.
                    String strMsg = String.format(strFmt, mInputMethodService.getString(R.string.app_name));
                    mToast.setText(strMsg);
                }

                if (mToast != null) mToast.show();

                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mInputMethodService.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mInputMethodService.startActivity(intent);
            } else {
                mInputMethodService.switchHandwriteFullscreen();
            }
        } else if (primaryCode == VOICE_INPUT) {
            FreeWriterIme pKeyboardIme = mInputMethodService;
            // Before voice input starts, a fullscreen handwriting keyboard gets
            // changeAlertAttribute(false), the same call the options dialog makes when it is
            // shown.
            if (pKeyboardIme.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                FullscreenHandwriteKeyboard pKeyboard = (FullscreenHandwriteKeyboard) pKeyboardIme.getCurrentKeyboard();
                pKeyboard.changeAlertAttribute(false);
            }
            mInputMethodService.startVoiceInput(this);
        } else if (primaryCode == Const.KEYCODE_OPTIONS) {
            // options menu key
            showOptionsMenu();
        } else if (primaryCode == Const.KEYCODE_SWITCH_SKB) {
            // keyboard switch menu key
            if (mBoolEnableKeyboardSwitch) {
                // Shown only while switching is enabled through setKeyboardSwitchEnable.
                mInputMethodService.showSwitchKeyboardMenu();
            }
        } else if (primaryCode == -5) {
            // back space key
            keyDownUp(KeyEvent.KEYCODE_DEL);
        } else if (primaryCode == -3) {
            // close key
            handleClose();
            // handleClose does nothing; the keyboard is then hidden with HIDE_NOT_ALWAYS.
            mInputMethodService.requestHideSelf(InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (primaryCode == KEYCODE_ENTER) {
            // The Enter key's label from refreshEnterKeyIcon only changes its look; the key always
            // sends a newline through the service.
            mInputMethodService.sendKeyChar('\n');
        } else if (primaryCode == KEYCODE_SYMBOL) {
            mInputMethodService.switchToSymbolKeyboard();
        } else if (primaryCode == KEYCODE_SWITCH_KEYBOARD) {
            mInputMethodService.switchToNextKeyboard();
        } else if (primaryCode == KEYBOARD_SPACE) {
            if (ic != null) {
                // A newCursorPosition of 1 places the cursor just after the inserted space.
                ic.commitText(" ", 1);
            }
        }
    }

    @Override
    public void onText(CharSequence text) {
        // Do Nothing
    }

    @Override
    public void swipeLeft() {
        // Do Nothing
    }

    @Override
    public void swipeRight() {
        // Do Nothing
    }

    @Override
    public void swipeDown() {
        // Do Nothing
    }

    @Override
    public void swipeUp() {
        // Do Nothing
    }

    @Override
    public void onPress(int primaryCode) {
        // Do Nothing
    }

    @Override
    public void onRelease(int primaryCode) {
        // Do Nothing
    }

    public abstract void resetComposingText();

    private void handleClose() {
        // Do Nothing
    }

    /**
     * Handing of the option menu
     */
    private void showOptionsMenu() {

        // Returns at once while a dialog is showing, so at most one dialog and one receiver
        // registration are active.
        if ((mOptionsDialog != null) && (mOptionsDialog.isShowing()))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(mInputMethodService);
        builder.setCancelable(true);
        builder.setIcon(R.drawable.setting_logo);
        builder.setNegativeButton(android.R.string.cancel, null);

        // add setting item
        String strOptionMenuItemSetting = mInputMethodService.getString(R.string.option_menu_item_setting_name);

        // add switch ime method
        String strOptionMenuItemSwitchIme = mInputMethodService.getString(R.string.option_menu_item_switch_ime_name);

        // The order fixes the click indices: 0 is Settings and 1 is Switch input method, matching
        // the switch in onClick.
        ArrayList<CharSequence> optionsMenu = new ArrayList<>();
        optionsMenu.add(strOptionMenuItemSetting);
        optionsMenu.add(strOptionMenuItemSwitchIme);

        CharSequence[] charItems = new CharSequence[optionsMenu.size()];
        for (int i = 0; i < optionsMenu.size(); i++)
            charItems[i] = optionsMenu.get(i);

        // A cancel, from the back key or a touch outside, is followed by the dismiss listener. The
        // flag makes only the first of them unregister. Both restore changeAlertAttribute(true) on
        // a fullscreen handwriting keyboard.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!mBoolReceiverUnregistered) {
                    mBoolReceiverUnregistered = true;
                    try {
                        BaseKeyboard.this.mInputMethodService.unregisterReceiver(mHomePressReceiver);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }

                FreeWriterIme pKeyboardIme = mInputMethodService;
                if (pKeyboardIme.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    FullscreenHandwriteKeyboard pKeyboard = (FullscreenHandwriteKeyboard) pKeyboardIme.getCurrentKeyboard();
                    pKeyboard.changeAlertAttribute(true);
                }
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mBoolReceiverUnregistered) {
                    mBoolReceiverUnregistered = true;
                    try {
                        BaseKeyboard.this.mInputMethodService.unregisterReceiver(mHomePressReceiver);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }

                FreeWriterIme pKeyboardIme = mInputMethodService;
                if (pKeyboardIme.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    FullscreenHandwriteKeyboard pKeyboard = (FullscreenHandwriteKeyboard) pKeyboardIme.getCurrentKeyboard();
                    pKeyboard.changeAlertAttribute(true);
                }
            }
        });

        builder.setItems(charItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!mBoolReceiverUnregistered) {
                    mBoolReceiverUnregistered = true;
                    try {
                        BaseKeyboard.this.mInputMethodService.unregisterReceiver(mHomePressReceiver);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                }

                // The dialog is closed and the handwriting alert state restored before the chosen
                // action runs.
                dialog.dismiss();
                FreeWriterIme pKeyboardIme = mInputMethodService;
                if (pKeyboardIme.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    FullscreenHandwriteKeyboard pKeyboard = (FullscreenHandwriteKeyboard) pKeyboardIme.getCurrentKeyboard();
                    pKeyboard.changeAlertAttribute(true);
                }

                switch (which) {
                    // setting
                    case 0: {
                        if (!mBoolReceiverUnregistered) {
                            mBoolReceiverUnregistered = true;
                            try {
                                BaseKeyboard.this.mInputMethodService.unregisterReceiver(mHomePressReceiver);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        }

                        // The keyboard is hidden before the settings activity opens.
                        BaseKeyboard.this.mInputMethodService.requestHideSelf(0);
                        launchSettings();
                        break;
                    }

                    // switch ime method
                    case 1: {
                        if (!mBoolReceiverUnregistered) {
                            mBoolReceiverUnregistered = true;
                            try {
                                BaseKeyboard.this.mInputMethodService.unregisterReceiver(mHomePressReceiver);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        }

                        BaseKeyboard.this.mInputMethodService.requestHideSelf(0);
                        // Opens the system input method chooser. It is skipped if the manager is
                        // unavailable.
                        InputMethodManager imm = (InputMethodManager) BaseKeyboard.this.mInputMethodService.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showInputMethodPicker();
                        }
                        break;
                    }
                }
            }
        });

        builder.setTitle(Utility.getAPPName(mInputMethodService));
        mOptionsDialog = builder.create();
        // An input method has no activity window, so the dialog borrows the input view's window
        // token. If the window, its parameters or that token is missing, the method returns: the
        // dialog is created but never shown, and the receiver is not registered.
        Window window = mOptionsDialog.getWindow();
        if (window == null) {
            return;
        }

        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp == null) {
            return;
        }

        if (getInputView() != null) {
            View v = getInputView().getRootView();
            if (v != null) {
                lp.token = v.getWindowToken();
            }
        }

        if (lp.token == null) {
            return;
        }

        // Attached to the keyboard's window by default. From Android P, with overlay permission,
        // it becomes an application overlay instead.
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        // Check for Android P and Floating window permission
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && Settings.canDrawOverlays(mInputMethodService)) {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        window.setAttributes(lp);
        // FLAG_ALT_FOCUSABLE_IM keeps the focusable dialog from acting as a text-input target
        // while the keyboard is up.
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Registered only after every early return is passed, so a receiver exists only for a
        // dialog about to be shown. It is not exported, and the flag is reset afterwards to arm
        // the unregister paths.
        ContextCompat.registerReceiver(mInputMethodService, mHomePressReceiver, mHomeFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        mBoolReceiverUnregistered = false;

        // While the dialog is visible, a fullscreen handwriting keyboard gets
        // changeAlertAttribute(false); every close path sets it back to true.
        mOptionsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                FreeWriterIme pKeyboardIme = mInputMethodService;
                if (pKeyboardIme.getCurrentKeyboard() instanceof FullscreenHandwriteKeyboard) {
                    FullscreenHandwriteKeyboard pKeyboard = (FullscreenHandwriteKeyboard) pKeyboardIme.getCurrentKeyboard();
                    pKeyboard.changeAlertAttribute(false);
                }
            }
        });

        mOptionsDialog.setCanceledOnTouchOutside(true);
        mOptionsDialog.show();
    }

    /**
     * Launch the settings activity
     */
    private void launchSettings() {
        Intent intent = new Intent();
        // The context comes from the service window's decor view. FLAG_ACTIVITY_NEW_TASK is needed
        // because that context is not an activity.
        Context context = mInputMethodService.getWindow().getWindow().getDecorView().getContext();
        intent.setClass(context, PPSettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public abstract View getInputView();

    /**
     * Under the traditional UI style every key gets the funbtn_select_img background; otherwise
     * the keys are left as they are. The style is read again for each key.
     */
    public void initKeyStyle(ZenvetiaSkb _hwkeyboard) {
        List<PenKeyboard.Key> keyList = _hwkeyboard.getKeys();
        for (int i = 0; i < keyList.size(); ++i) {
            PenKeyboard.Key key = keyList.get(i);
            if (com.zenvetia.ime.freewriter.preference.Settings.getUIStyle(mInputMethodService) == com.zenvetia.ime.freewriter.preference.Settings.TRADITIONAL_STYLE) {
                key.keyBackground = mInputMethodService.getResources().getDrawable(R.drawable.funbtn_select_img);
            }
        }
    }
}
