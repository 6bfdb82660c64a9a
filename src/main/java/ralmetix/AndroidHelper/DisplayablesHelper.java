/*
 * Static helpers for Android screens: they build progress, confirmation and info dialogs, show an
 * edit dialog that writes its result back into a TextView, open a date picker over a given date,
 * toggle the soft keyboard, and switch clickability across a whole view tree. Every dialog factory
 * only configures and creates its dialog and returns it unshown, so the caller decides when to
 * call show(). The edit-text and date helpers show their dialogs themselves. Overloads of one name
 * differ only in whether title and message are string resource ids or literal strings. No state is
 * kept between calls except in the small Runnable class that carries a message to a progress
 * dialog.
 */
package ralmetix.AndroidHelper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import ralmetix.AndroidHelper.widgets.DateDialog;
import ralmetix.AndroidHelper.widgets.DateSetListenerWithTextSetter;

import java.util.Calendar;
import java.util.Date;

/**
 * Suppresses lint's API-level warnings for every call in the class; it changes nothing at run
 * time.
 */
@SuppressLint("NewApi")
public final class DisplayablesHelper {

    /**
     * Asks the input method service to close the keyboard tied to v's window token, so v serves
     * only to identify the window. Passing 0 sets none of the hide flags.
     */
    public static void hideSoftKeyboard(Context context, View v){
        InputMethodManager imm = (InputMethodManager)context. getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * The request is tied to v itself, which is why showEditTextDialog gives its editor focus
     * before calling the same service.
     */
    public static void showSoftKeyboard(Context context, View v){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, 0);
    }


    /**
     * Builds a progress dialog whose title and message both come from string resources. An unknown
     * id makes context.getString throw before any dialog is returned.
     */
    public static ProgressDialog createProgressDialog(Context context, int title, int message, boolean indeterminate){
        ProgressDialog pdg = new ProgressDialog(context);

        pdg.setIndeterminate(indeterminate);
        // A determinate dialog switches to the horizontal bar so progress values show as a fill;
        // an indeterminate one keeps the default spinner.
        if(!indeterminate)
        {
            pdg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        // Not cancelable, so back press or an outside touch cannot close it; the caller must
        // dismiss it when the work ends.
        pdg.setCancelable(false);
        pdg.setMessage(context.getString(message));
        pdg.setTitle(context.getString(title));
        return pdg;
    }

    /**
     * Title is used as given; only the message is looked up as a resource.
     */
    public static ProgressDialog createProgressDialog(Context context, String title, int message, boolean indeterminate){
        ProgressDialog pdg = new ProgressDialog(context);

        pdg.setIndeterminate(indeterminate);
        if(!indeterminate)
        {
            pdg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        pdg.setCancelable(false);
        pdg.setMessage(context.getString(message));
        pdg.setTitle(title);
        return pdg;
    }

    /**
     * Message is used as given; only the title is looked up as a resource.
     */
    public static ProgressDialog createProgressDialog(Context context, int title, String message, boolean indeterminate){
        ProgressDialog pdg = new ProgressDialog(context);

        pdg.setIndeterminate(indeterminate);
        if(!indeterminate)
        {
            pdg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        pdg.setCancelable(false);
        pdg.setMessage(message);
        pdg.setTitle(context.getString(title));
        return pdg;
    }

    /**
     * Both texts are used as given, with no resource lookup.
     */
    public static ProgressDialog createProgressDialog(Context context, String title, String message, boolean indeterminate){
        ProgressDialog pdg = new ProgressDialog(context);

        pdg.setIndeterminate(indeterminate);
        if(!indeterminate)
        {
            pdg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        pdg.setCancelable(false);
        pdg.setMessage(message);
        pdg.setTitle(title);
        return pdg;
    }

    /**
     * Yes/No confirmation dialog with the stock info icon, left at the builder's default
     * cancelability. The caller gets the created but unshown dialog. Each listener receives the
     * dialog and the constant of the button that was pressed.
     */
    public static AlertDialog createConfirmationDialogYesNo(
            Context context,
            String title,
            String message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        // Captions come from the platform's android.R.string resources, so they follow the device
        // locale rather than the app's own strings.
        dialogBuilder.setPositiveButton(android.R.string.yes, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, negativeButtonClickListener);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    /**
     * Same as the overload above, but cancelable decides whether back press or an outside touch
     * may close the dialog. With false, only the two buttons end it.
     */
    public static AlertDialog createConfirmationDialogYesNo(
            Context context,
            String title,
            String message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener, boolean cancelable)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.yes, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, negativeButtonClickListener);
        dialogBuilder.setCancelable(cancelable);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    /**
     * Resource-id variant: the builder resolves both the title id and the message id from the
     * given context.
     */
    public static AlertDialog createConfirmationDialogYesNo(
            Context context,
            int title,
            int message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.yes, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, negativeButtonClickListener);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    public static AlertDialog createConfirmationDialogYesNo(
            Context context,
            int title,
            int message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener, boolean cancelable)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.yes, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, negativeButtonClickListener);
        dialogBuilder.setCancelable(cancelable);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    /**
     * Mixed variant: the title is a resource id and the message is literal text.
     */
    public static AlertDialog createConfirmationDialogYesNo(
            Context context,
            int title,
            String message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.yes, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, negativeButtonClickListener);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    public static AlertDialog createConfirmationDialogYesNo(
            Context context,
            int title,
            String message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener, boolean cancelable)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.yes, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, negativeButtonClickListener);
        dialogBuilder.setCancelable(cancelable);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    /**
     * Mixed variant: the title is literal text and the message is a resource id.
     */
    public static AlertDialog createConfirmationDialogYesNo(
            Context context,
            String title,
            int message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.yes, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, negativeButtonClickListener);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    public static AlertDialog createConfirmationDialogYesNo(
            Context context,
            String title,
            int message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener, boolean cancelable)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.yes, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, negativeButtonClickListener);
        dialogBuilder.setCancelable(cancelable);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    /**
     * OK/Cancel counterpart of the Yes/No builders, identical except for the captions. The
     * OK/Cancel overloads never set cancelability, so the builder's default applies.
     */
    public static AlertDialog createConfirmationDialogOkCancel(
            Context context,
            String title,
            String message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.ok, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, negativeButtonClickListener);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    public static AlertDialog createConfirmationDialogOkCancel(
            Context context,
            int title,
            String message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.ok, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, negativeButtonClickListener);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    public static AlertDialog createConfirmationDialogOkCancel(
            Context context,
            String title,
            int message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.ok, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, negativeButtonClickListener);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    /**
     * Single-button dialog whose icon is a drawable resource id chosen by the caller. Only a
     * positive OK button is added, so the listener sees BUTTON_POSITIVE when it is clicked.
     * Cancelability stays at the builder's default.
     */
    public static AlertDialog createInfoDialog(Context context, String title, String message, int icon,
                                               DialogInterface.OnClickListener buttonClickListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setIcon(icon);
        dialogBuilder.setPositiveButton(android.R.string.ok, buttonClickListener);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    /**
     * Same single-button dialog, with the stock info icon fixed in place of a caller-supplied one.
     */
    public static AlertDialog createInfoDialog(Context context, String title, String message,
                                               DialogInterface.OnClickListener buttonClickListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.ok, buttonClickListener);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }

    public static AlertDialog createConfirmationDialogOkCancel(
            Context context,
            int title,
            int message,
            DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        dialogBuilder.setMessage(message);
        dialogBuilder.setTitle(title);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        dialogBuilder.setPositiveButton(android.R.string.ok, positiveButtonClickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, negativeButtonClickListener);

        AlertDialog dgl = dialogBuilder.create();

        return dgl;
    }
    /**
     * Opens a dialog, and shows it at once, holding an editor seeded with viewEdit's current text.
     * OK copies the edited text back into viewEdit, and any other button just closes the dialog.
     * inputType is applied to the editor; for example, InputType.TYPE_CLASS_NUMBER limits entry to
     * digits. Nothing is returned, so the only result is the change to viewEdit.
     */
    public static void showEditTextDialog(final Context context, String title, String message,
                                          final TextView viewEdit, final int inputType)
    {
        // The layout's root must be an EditText, or this cast fails. A null parent leaves it
        // unattached until setView below places it in the dialog.
        final EditText editor = (EditText) View.inflate(context, R.layout.view_edit_in_dialog, null);
        editor.setInputType(inputType);
        editor.setText(viewEdit.getText());
        // A single listener serves both buttons and branches on the button constant it receives.
        DialogInterface.OnClickListener dialogButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    // Only the positive button writes back to viewEdit, and it dismisses
                    // explicitly after copying.
                    case DialogInterface.BUTTON_POSITIVE:
                        viewEdit.setText(editor.getText());
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    // Cancel arrives here with the other non-positive values and closes the dialog
                    // without touching viewEdit.
                    default:
                        dialog.dismiss();
                }
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // Title and message are set only when they are non-null and not blank after trim. A
        // message of "  " is therefore skipped, so the dialog shows no empty text area.
        if (message!= null && !message.trim().equalsIgnoreCase("")) {
            dialogBuilder.setMessage(message);
        }
        if (title!= null && !title.trim().equalsIgnoreCase("")) {
            dialogBuilder.setTitle(title);
        }
        // The inflated editor becomes the dialog's content view.
        dialogBuilder.setView(editor);
        dialogBuilder.setPositiveButton(android.R.string.ok, dialogButtonClick);
        dialogBuilder.setNegativeButton(android.R.string.cancel, dialogButtonClick);

        AlertDialog dlg = dialogBuilder.create();
        // Focus and keyboard are requested only once the dialog is showing, when the editor sits
        // in a visible window that the input method can attach to.
        dlg.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                editor.requestFocus();
                // Start and end both equal the text length, which puts the cursor after the last
                // character with nothing selected. For "abc" this is setSelection(3, 3).
                editor.setSelection(editor.getText().length(), editor.getText().length());

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                boolean i = imm.showSoftInput(editor, 0);
                String.valueOf(i);
            }
        });
        dlg.show();
    }


    /**
     * Shows a date picker that starts at the given date. Calendar.setTime reads the date, so a
     * null date fails here before any dialog exists. DateDialog receives the calendar, the context
     * and a DateSetListenerWithTextSetter built from viewEdit and the caller's listener.
     */
    public static void showEditDateDialog(Context context, Date date, final TextView viewEdit,
                                          final DatePickerDialog.OnDateSetListener dateSetListener)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        DateDialog dlg = new DateDialog(c, context, new DateSetListenerWithTextSetter(viewEdit, dateSetListener));
        dlg.show();

    }


    /**
     * Отправка сообщения установки текста в поток
     */
    @Deprecated
    public static class ProgressDialogMessageSetter implements Runnable
    {
        /**
         * Target dialog; when it is null, run() does nothing.
         */
        ProgressDialog progDialog;

        /**
         * Starts empty, but the constructor always overwrites it with the given message.
         */
        private String msg = "";

        public ProgressDialogMessageSetter(String message, ProgressDialog pd)
        {
            progDialog = pd;
            msg = message;
        }

        /**
         * Calls setMessage on whatever thread executes this runnable, so the thread it is posted
         * to is the one that touches the dialog.
         */
        @Override
        public void run()
        {
            if (progDialog!=null) progDialog.setMessage(msg);
        }
    }


    /**
     * Walks the view tree depth first from viewGroup, setting clickability on each view and also
     * focusability on each EditText. A view whose id equals setterID is left unchanged, and its
     * children are not visited, because the recursion sits inside that check. Example: setterID 5,
     * setClickable false, and a layout holding a Button with id 5 and an EditText with id 7. The
     * layout and the EditText become unclickable and the EditText loses focusability, while the
     * Button keeps its state.
     */
    public static void setScreenClickability(Context context, View viewGroup, Integer setterID, boolean setClickable) {

        try {

            // A null view, such as a null child, simply ends that branch.
            if (viewGroup != null) {

                // switch off exceptions
                if ((setterID == null) || (viewGroup.getId() != setterID)){
					// Reached when setterID is null, so no view is exempt, or when this view's id
					// differs from it. The null test comes first, so the unboxing comparison never
					// sees null.
					viewGroup.setClickable(setClickable);

					// EditText also needs its focusability changed, because taking focus, not
					// clicking, is what lets the user type into it.
					if (viewGroup instanceof EditText){
                        viewGroup.setFocusableInTouchMode(setClickable);
                        viewGroup.setFocusable(setClickable);
                    }

                    // The walk descends only into ViewGroups that are not AdapterViews; an
                    // AdapterView is set itself, but its children are left as they are.
                    if ((viewGroup instanceof ViewGroup) && !(viewGroup instanceof AdapterView)) {
                        for (int i = 0; i < ((ViewGroup)viewGroup).getChildCount(); i++) {
                            setScreenClickability(context, ((ViewGroup)viewGroup).getChildAt(i), setterID, setClickable);
                        }
                    }
				}
            }

        } catch (Exception ex) {
            // Each recursive call has its own try, so an exception inside one subtree is printed
            // and the parent's loop moves on to the next child.
            ex.printStackTrace();
        }
    }


    /**
     * Deny or allow all screen
     */
    public static void setScreenClickability(View viewGroup, Integer setterID, boolean setClickable) {

        // Same walk as the overload above, without the context parameter; its recursion stays
        // within this overload.
        try {

            if (viewGroup != null) {

                // switch off exceptions
                if ((setterID == null) || (viewGroup.getId() != setterID)){
					viewGroup.setClickable(setClickable);

					if (viewGroup instanceof EditText){
                        viewGroup.setFocusableInTouchMode(setClickable);
                        viewGroup.setFocusable(setClickable);
                    }

                    if ((viewGroup instanceof ViewGroup) && !(viewGroup instanceof AdapterView)) {
                        for (int i = 0; i < ((ViewGroup)viewGroup).getChildCount(); i++) {
                            setScreenClickability(((ViewGroup)viewGroup).getChildAt(i), setterID, setClickable);
                        }
                    }
				}
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
