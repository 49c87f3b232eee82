/*
 * Builds the app's modal dialogs: a numeric-keypad parental-control password prompt, chains of
 * that prompt for checking and replacing the password, a text-input dialog, yes/no confirmations,
 * and list pickers for channels, playlists and plain strings. All methods are static and report
 * results only through the listener interfaces declared at the end, never through return values.
 * The password helpers stack on DialogParentalControl: each wraps the caller's listener in an
 * OnPasswordListener whose boolean result decides whether the keypad closes. Settings and the
 * database come from the LazyIPTVApplication singleton, which must be initialised before any of
 * these dialogs is shown.
 */
package com.seltelor.iptw;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class UtilsDialogs {

    /**
     * Shows the keypad prompt, and the caller's onPassword result controls its lifetime: true
     * dismisses it, false keeps it open for another try. Cancelling by back press or outside touch
     * calls onCancel; dismissing through the OK path does not.
     */
    public static void DialogParentalControl(final Context ctx, final int hintTextId, final OnPasswordListener onPasswordListener) {

        LayoutInflater li = LayoutInflater.from(ctx);
        final View passView = li.inflate(R.layout.dialog_parentalcontrol, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(passView);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onPasswordListener.onCancel();
            }
        });

        // диалог
        final AlertDialog dialog = builder.create();
        // The window type is set before show() so the dialog opens as a system alert window;
        // changing it after show() would not take effect.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();

        // поле ввода
        final EditText password = (EditText) passView.findViewById(R.id.password);
        password.setHint(hintTextId);
        // One shared listener serves all ten digit buttons by appending the pressed button's
        // label. For example, pressing 1 and then 7 gives "17". The cursor is then moved to the
        // end so the next digit appends rather than inserts.
        View.OnClickListener numberListener = new View.OnClickListener() {
            public void onClick(View v) {
                String oldpass = password.getText().toString();
                password.setText(oldpass + ((Button) v).getText());
                password.setSelection(password.getText().toString().length());
            }
        };
        // кнопки
        passView.findViewById(R.id.num1).setOnClickListener(numberListener);
        passView.findViewById(R.id.num2).setOnClickListener(numberListener);
        passView.findViewById(R.id.num3).setOnClickListener(numberListener);
        passView.findViewById(R.id.num4).setOnClickListener(numberListener);
        passView.findViewById(R.id.num5).setOnClickListener(numberListener);
        passView.findViewById(R.id.num6).setOnClickListener(numberListener);
        passView.findViewById(R.id.num7).setOnClickListener(numberListener);
        passView.findViewById(R.id.num8).setOnClickListener(numberListener);
        passView.findViewById(R.id.num9).setOnClickListener(numberListener);
        passView.findViewById(R.id.num0).setOnClickListener(numberListener);
        passView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                password.setText("");
            }
        });

        // The entry is trimmed before the check, so input made only of spaces counts as empty and
        // only shows a toast, with no listener call.
        passView.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String value = password.getText().toString().trim();
                // пароль уже введен
                if(!value.equals("")) {
                    // The dialog closes only when the listener accepts the value; a rejected value
                    // leaves it open, and the field is cleared below either way.
                    if(onPasswordListener.onPassword(value)) {
                        dialog.dismiss();
                    }
                }
                else {
                    Utils.ShowToast(R.string.parentalcontrol_empty, view.getContext());
                }
                // очищаем поле ввода
                password.setText("");
            }
        });

        FontsHelper.setStylesFont(passView);
    }

    /**
     * Запрос на ввод пароля родительстого контроля
     * @param ctx Контекст
     * @param onCheckPasswordListener Обработчик при вводе пароля
     */
    public static void DialogParentalControlCheckPass(final Context ctx, final OnCheckPasswordListener onCheckPasswordListener) {
        // Settings are read once and captured by the inner listener, so the same instance is used
        // for both the password check and the unlock flag.
        final Settings settings = LazyIPTVApplication.getInstance().GetSettings();
        // если пароль не установлен - ничего не делаем
        if (settings.hasSavedPassParentalControl()) {
            // With a saved password, success marks the current parental-control session as
            // unlocked before notifying the caller. A wrong entry shows a toast and returns false,
            // so the prompt stays up for another attempt.
            DialogParentalControl(ctx, R.string.parentalcontrol_enter_pass, new OnPasswordListener() {
                @Override
                public boolean onPassword(String value) {
                    if(settings.checkPassParentalControl(ctx, value)) {
                        settings.setCurrentParentalControl(true);
                        onCheckPasswordListener.onPasswordOk();
                        return true;
                    }
                    else {
                        Utils.ShowToast(R.string.parentalcontrol_incorrect, ctx);
                    }
                    return false;
                }

                @Override
                public void onCancel() {
                    onCheckPasswordListener.onCancel();
                }
            });
        }
        else {
            // Without a saved password the caller is approved at once and synchronously, before
            // this method returns, and no dialog appears.
            onCheckPasswordListener.onPasswordOk();
        }
    }

    /**
     * Decides whether opening protected content needs a password. The prompt appears only when
     * needCheckPass is true, the current session has not disabled parental control, and setup is
     * complete. For example, needCheckPass=true with the lock already disabled calls onPasswordOk
     * immediately. Every other combination approves the caller without showing anything.
     */
    public static void DialogParentalControlCheckPassContent(final Context ctx, boolean needCheckPass, final OnCheckPasswordListener onCheckPasswordListener) {
        if(needCheckPass) {
            final Settings settings = LazyIPTVApplication.getInstance().GetSettings();
            // сокрытие делаем только если включено отображение замка и если только пароль установлен
            if(!settings.isCurrentParentalControlDisable()&&settings.isCompleteParentalControl()) {
                DialogParentalControlCheckPass(ctx, onCheckPasswordListener);
            }
            else {
                onCheckPasswordListener.onPasswordOk();
            }
        }
        else {
            onCheckPasswordListener.onPasswordOk();
        }
    }

    /**
     * Ввод нового пароля родительского контроля с подтверждением
     * @param ctx Контекст
     */
    public static void DialogParentalControlNewPass(final Context ctx, final OnRetypePasswordListener onRetypePasswordListener) {
        // запросим у пользователя пароль
        DialogParentalControlCheckPass(ctx, new OnCheckPasswordListener() {
            // Reached only after the old password is confirmed, or right away when none is saved,
            // so a new password can be set without knowing an old one in that case.
            @Override
            public void onPasswordOk() {
                // теперь можно поменять пароль
                DialogParentalControl(ctx, R.string.parentalcontrol_new_pass, new OnPasswordListener() {
                    @Override
                    public void onCancel() {
                        onRetypePasswordListener.onCancel();
                    }

                    // Returning true closes the first keypad once the retype keypad has been
                    // opened, so only one entry prompt stays on screen.
                    @Override
                    public boolean onPassword(final String value1) {
                        // Both entries are trimmed by the keypad's OK handler before they get
                        // here, so a trailing space cannot cause a mismatch. A mismatch shows a
                        // toast and returns false: the retype prompt stays open with a cleared
                        // field, while the first value is kept.
                        DialogParentalControl(ctx, R.string.parentalcontrol_retype_new_pass, new OnPasswordListener() {
                            @Override
                            public void onCancel() {
                                onRetypePasswordListener.onCancel();
                            }

                            @Override
                            public boolean onPassword(String value2) {
                                if(value1.equals(value2)) {
                                    Utils.ShowToast(R.string.parentalcontrol_password_set, ctx);
                                    // Storing the new password is left to the caller; this code
                                    // only hands over the confirmed value.
                                    onRetypePasswordListener.onPasswordSet(value2);
                                    return true;
                                }
                                else {
                                    Utils.ShowToast(R.string.parentalcontrol_notmarch, ctx);
                                }
                                return false;
                            }
                        });
                        return true;
                    }
                });
            }

            @Override
            public void onCancel() {
                onRetypePasswordListener.onCancel();
            }
        });
    }

    /**
     * Shows a single-line input with custom positive and cancel buttons. The caller's value must
     * be non-null because equals is called on it. PositiveClick gets the raw untrimmed text. Back
     * press and the cancel button both lead to NegativeClick exactly once, because dismiss() does
     * not fire the cancel listener.
     */
    public static void DialogStringResult(Context context, String value, int hintTextId, int titleTextId, int btnTextId,
                                          final OnDialogInputListener dialogInputListener) {

        LayoutInflater li = LayoutInflater.from(context);
        final View valueView = li.inflate(R.layout.dialog_value, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(valueView);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogInputListener.NegativeClick();
            }
        });

        // диалог
        final AlertDialog dialog = builder.show();

        ((TextView) valueView.findViewById(R.id.title)).setText(titleTextId);

        // поле ввода
        final EditText valueET = (EditText) valueView.findViewById(R.id.value);
        valueET.setHint(hintTextId);
        if(!value.equals(""))
            valueET.append(value);
        else {
            String clipText = Utils.GetClipboardText();
            if(clipText.toLowerCase().startsWith("http://")) {
                valueET.append(clipText);
            }
            else {
                valueET.append("http://");
            }
        }

        // кнопки
        Button posButton = (Button)valueView.findViewById(R.id.positive);
        Button negButton = (Button)valueView.findViewById(R.id.negative);
        posButton.setText(btnTextId);
        negButton.setText(R.string.cancel);
        posButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View args) {
                dialogInputListener.PositiveClick(valueET.getText().toString());
                dialog.dismiss();
            }
        });
        negButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogInputListener.NegativeClick();
                dialog.dismiss();
            }
        });
        FontsHelper.setStylesFont(valueView);
    }

    /**
     * The first four overloads only resolve string resources. Where no message is given they pass
     * null, which leaves the message area out of the dialog.
     */
    public static void DialogYesNo(Context context,
                                   String title,
                                   int messageId,
                                   int positiveId,
                                   OnDialogInputListener onDialogInputListener) {
        DialogYesNo(context, title, context.getResources().getString(messageId), positiveId, onDialogInputListener);
    }

    public static void DialogYesNo(Context context,
                                   int titleId,
                                   int messageId,
                                   int positiveId,
                                   OnDialogInputListener onDialogInputListener) {
        DialogYesNo(context, context.getResources().getString(titleId), context.getResources().getString(messageId), positiveId, onDialogInputListener);
    }

    public static void DialogYesNo(Context context,
                                   String title,
                                   int positiveId,
                                   OnDialogInputListener onDialogInputListener) {
        DialogYesNo(context, title, null, positiveId, onDialogInputListener);
    }

    public static void DialogYesNo(Context context,
                                   int titleId,
                                   int positiveId,
                                   OnDialogInputListener onDialogInputListener) {
        DialogYesNo(context, context.getResources().getString(titleId), null, positiveId, onDialogInputListener);
    }

    /**
     * The positive button always reports an empty string, since there is no input to pass on. The
     * negative button and a cancel both map to NegativeClick.
     */
    public static void DialogYesNo(Context context,
                                   String title,
                                   String message,
                                   int positiveId,
                                   final OnDialogInputListener onDialogInputListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogInputListener.PositiveClick("");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDialogInputListener.NegativeClick();
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onDialogInputListener.NegativeClick();
            }
        });

        builder.show();
    }

    /**
     * Lists the channels of the given playlist in a themed popup. The style comes from
     * LazyIPTVConstants.popup_theme, indexed by the Theme value in settings. Tapping a row closes
     * the popup and passes that row's mID, read by position from the playlist, to onSelect. No
     * cancel listener is attached here, so closing the popup without a choice produces no
     * callback.
     */
    public static void SelectChannel(final Activity context, final String title, final Long playlist_id, final OnSelectListener onSelectListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, LazyIPTVConstants.popup_theme[
                LazyIPTVApplication.getInstance().GetSettings().Theme]);
        builder.setTitle(title);
        ListView list = new ListView(context);
        list.setPadding(10, 10, 10, 10);
        list.setFadingEdgeLength(0);

        final Playlist playlist = new Playlist(playlist_id, false);
        list.setAdapter(new PlaylistSimpleAdapter(context, R.layout.item_channel_simple, playlist.getPlaylist(),
                false, false, false, 0l));

        builder.setView(list);
        final Dialog qualityDialog = builder.create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                qualityDialog.dismiss();
                onSelectListener.onSelect(playlist.getPlaylist().get(position).mID);
            }
        });

        qualityDialog.show();
    }

    public static void SelectPlaylist(final Context context,
                                      final String title,
                                      final boolean isEmptyPlaylistExists,
                                      final long id_playlist,
                                      final OnSelectListener onSelectListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, LazyIPTVConstants.popup_theme[
                LazyIPTVApplication.getInstance().GetSettings().Theme]);
        builder.setTitle(title);
        ListView list = new ListView(context);
        list.setPadding(10, 10, 10, 10);
        list.setFadingEdgeLength(0);

        // Left-joins the items table so that every other playlist appears, including ones with no
        // items, which get a count of 0. The row for id_playlist is excluded. The id is a long
        // concatenated into the SQL text, so only a number can reach the query.
        Cursor cursor = LazyIPTVApplication.getInstance().GetDBHelperData().database.rawQuery(
                "SELECT p.*, count(pi._id) countitems FROM playlists p LEFT OUTER JOIN playlist_items pi ON p._id=pi.id_playlist " +
                    "WHERE p._id<>" + id_playlist + " " +
                    "GROUP BY 1 " +
                    "ORDER BY p.name", null);
        final Cursor playlistCursor = cursor;
        ((Activity) context).startManagingCursor(cursor);
        // When no other playlist exists, only a toast is shown: no dialog is built and neither
        // listener method is called.
        if (!cursor.moveToFirst() || cursor.getCount() <= 0) {
            Utils.ShowToast(context.getResources().getString(R.string.utils_novalidplaylists), context);
        }
        else {
            list.setAdapter(new PlaylistManagerCursorAdapter(context,
                    null,
                    0,
                    cursor,
                    new String[]{}, new int[]{},
                    null));
            builder.setView(list);
            final Dialog qualityDialog = builder.create();

            // onSelect receives the adapter's row id rather than the position, and only if the
            // cursor can still move to the tapped row.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    qualityDialog.dismiss();
                    if (playlistCursor.moveToPosition(position))
                        onSelectListener.onSelect(id);
                }
            });
            qualityDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onSelectListener.onCancel();
                }
            });

            qualityDialog.show();
        }
    }

    /**
     * Shows the strings as a plain, non-selectable list. onSelect gets the tapped index as a Long,
     * for example the items {"A","B","C"} with "B" tapped give 1L. Cancelling calls no listener
     * method here.
     */
    public static void ShowListAdapter(Context context,
                                       final String title,
                                       final String[] items,
                                       final OnSelectListener onSelectListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, LazyIPTVConstants.popup_theme[
                LazyIPTVApplication.getInstance().GetSettings().Theme]);
        builder.setTitle(title);
        ListView list = new ListView(context);
        list.setPadding(10, 10, 10, 10);
        list.setFadingEdgeLength(0);

        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);
        builder.setView(list);

        final Dialog qualityDialog = builder.create();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                qualityDialog.dismiss();
                onSelectListener.onSelect((long) position);
            }
        });

        qualityDialog.show();
    }

    ///////////////////////////////
    // Auxiliary
    //

    // выбор элемента из списка
    public interface OnSelectListener {
        /**
         * onCancel is called only by pickers that register a cancel listener, which among these is
         * SelectPlaylist alone.
         */
        void onCancel();
        /**
         * Depending on the picker this holds a channel mID, a playlist row id, or a list position.
         */
        void onSelect(Long id_obj);
    }

    // подтверждение нового пароля родительского контроля
    public interface OnRetypePasswordListener {
        /**
         * Called when any step of the old, new or retype password chain is cancelled.
         */
        void onCancel();
        /**
         * Receives the confirmed new password; saving it is up to the implementation.
         */
        void onPasswordSet(String pass);
    }

    // подтверждение старого пароля родительского контроля
    public interface OnCheckPasswordListener {
        /**
         * Called when the user backs out of the password prompt.
         */
        void onCancel();
        /**
         * May run synchronously inside the calling method when no password check is needed.
         */
        void onPasswordOk();
    }
    
    // пароль родительского контроля
    public interface OnPasswordListener {
        void onCancel();
        /**
         * Return true to accept the entry and close the keypad, or false to keep it open for
         * another try.
         */
        boolean onPassword(String value);
    }

    // диалог ввода
    public interface OnDialogInputListener {
        /**
         * Fires on the cancel button and on back-press cancellation.
         */
        void NegativeClick();
        /**
         * Receives the text field contents, or an empty string from the yes/no dialogs.
         */
        void PositiveClick(String value);
    }
}
