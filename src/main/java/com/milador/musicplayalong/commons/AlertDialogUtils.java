/*
 * Builds toasts, date pickers and dialogs styled with ContextMenuDialogStyle from the app's own
 * layouts. Each dialog comes from createStyledContextMenuDialog, which returns null for a null
 * context, so every show method then returns null and shows nothing. Button and list clicks go
 * through CancelabilityClickHandler. For buttons it runs the caller's listener and then dismisses
 * the dialog; for list rows it dismisses first and then reports the row. The int[] and String[]
 * context-menu overloads only turn their input into a List and hand it to the List overload, which
 * builds the menu.
 */
package com.milador.musicplayalong.commons;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.milador.musicplayalong.R;
import com.milador.musicplayalong.commons.view.FontAwesomeIconView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class AlertDialogUtils {
    
    private AlertDialogUtils() {
        
    }
    /**
     * 顯示訊息框
     * 
     * @param context context information
     * @param message 要顯示的message
     * @param duration 顯示的時間長短
     */
    public static final void showTextToast(Context context, String message, int duration) {
        // A null context makes the call do nothing, with no exception.
        if (context != null) {
            Toast toast = Toast.makeText(context, message, duration);
            // The cast assumes the default toast view is a LinearLayout; the null check below
            // skips restyling when no view is returned.
            LinearLayout view = (LinearLayout) toast.getView();

            // 修改toast的外觀
            if (view != null) view.setBackgroundResource(R.drawable.progressbar_bg);
            toast.setDuration(duration);
            // Centers the toast on screen with no x or y offset.
            toast.setGravity(Gravity.CENTER, 0, 0);

            if (toast != null) {
                toast.show();
            }
        }
    }
    
    /**
     * An iconUnicode of 0 means no icon, so only the message is shown; any other value becomes the
     * text of a FontAwesomeIconView placed in the toast.
     */
    public static final void showIconWithTextToast(Context context, int iconUnicode, String message, int duration){
        if (context != null) {
            FontAwesomeIconView iconView = null; 
            if(iconUnicode != 0){
                iconView = new FontAwesomeIconView(context);
                iconView.setClickable(false);
                iconView.setText(iconUnicode);
                // The dimension is read in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
                // second time.
                iconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.text_size_display1));
            }
            Toast toast = Toast.makeText(context, message, duration);
            LinearLayout view = (LinearLayout) toast.getView();

            // 修改toast的外觀
            if(iconView != null) {
                // Index 0 puts the icon ahead of the message text inside the toast's layout.
                view.addView(iconView, 0);
            }
            
            view.setBackgroundResource(R.drawable.progressbar_bg);
            toast.setDuration(duration);
            toast.setGravity(Gravity.CENTER, 0, 0);

            if (toast != null) {
                toast.show();
            }
        }
    }
    
    /**
     * Starts from today in the default locale. Calendar.MONTH is zero-based, which is what
     * DatePickerDialog expects, so March arrives as 2.
     */
    public static final DatePickerDialog getSpnniableDatePickerDialog(Context ctx, DatePickerDialog.OnDateSetListener listener) {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        
        int year = c.get(Calendar.YEAR);
        int monthOfYear = c.get(Calendar.MONTH);
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        
        return getSpnniableDatePickerDialog(ctx, year, monthOfYear, dayOfMonth, listener);
    }
    
    public static final DatePickerDialog getSpnniableDatePickerDialog(Context ctx, int year, int monthOfYear, int dayOfMonth, DatePickerDialog.OnDateSetListener listener) {
        // A day of 0 is not a valid date, so the dialog is given day 1 instead.
        DatePickerDialog dlg = new DatePickerDialog(ctx, listener, year, monthOfYear, dayOfMonth == 0 ? 1 : dayOfMonth);
        // a day of 0 hides the day spinner so only year and month can be picked
        if(dayOfMonth == 0){
            Resources system = Resources.getSystem();
            // Looks up the framework's "day" view id at runtime. If it is not found, the id is 0,
            // findViewById returns null and the spinner is left as it is.
            int dayResid = system.getIdentifier("day", "id", "android");

            View dayPickerView = dlg.getDatePicker().findViewById(dayResid);
            if (dayPickerView != null && dayPickerView.getVisibility() == View.VISIBLE) {
                dayPickerView.setVisibility(View.GONE);
            }
        }
        
        return dlg;
    }

    /**
     * Returns null without showing anything when the message is null or empty or the context is
     * null. A null title hides the title row. Both buttons dismiss the dialog after running their
     * own listener.
     */
    public static final Dialog show2ButtonsDialog(Context context, String title, String message,
            String buttonTitle1,
            View.OnClickListener buttonListener1,
            String buttonTitle2,
            View.OnClickListener buttonListener2) {
        Dialog dlg = null;
        if (!TextUtils.isEmpty(message)) {
            dlg = createStyledContextMenuDialog(context);
            if (dlg != null) {
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View contentView = li.inflate(R.layout.message_dialog_layout2, null, false);
                TextView titleView = (TextView) contentView.findViewById(android.R.id.title);
                TextView messageView = (TextView) contentView.findViewById(android.R.id.text1);
                TextView button1 = (TextView) contentView.findViewById(android.R.id.button1);
                TextView button2 = (TextView) contentView.findViewById(android.R.id.button2);

                if (title == null) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setText(title);
                }

                messageView.setText(message);
                
                // Each button gets its own handler so that each wraps its own listener, while both
                // dismiss the same dialog.
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dlg);
                clickHandler.wrapClickListener(buttonListener1);
                button1.setText(buttonTitle1);
                button1.setOnClickListener(clickHandler);
                
                CancelabilityClickHandler clickHandler2 = new CancelabilityClickHandler(dlg);
                clickHandler2.wrapClickListener(buttonListener2);
                button2.setText(buttonTitle2);
                button2.setOnClickListener(clickHandler2);

                dlg.setContentView(contentView);
                // Back and outside touches do not close it, so the user has to pick one of the two
                // buttons.
                dlg.setCancelable(false);
                dlg.show();
            }
        }
        return dlg;
    }
    
    public static final Dialog showConfirmDialog(Context context, String title, String message,
            View.OnClickListener cancelListener, String yesButtonTitle,  View.OnClickListener yesButtonListener) {
        // The first button is labelled with the platform's cancel string and runs cancelListener;
        // the second runs yesButtonListener.
        return show2ButtonsDialog(context, title, message, context.getString(android.R.string.cancel), cancelListener, yesButtonTitle, yesButtonListener);
    }
    
    
    /**
     * Unlike the other message dialogs, an empty message is still shown; only a null context gives
     * null.
     */
    public static final Dialog showSimpleMessageDialog(Context context, String message, String buttonTitle1, View.OnClickListener listener, boolean cancelable) {
        Dialog dlg = createStyledContextMenuDialog(context);
        if (dlg != null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = li.inflate(R.layout.message_dialog_layout3, null, false);
            TextView messageView = (TextView) contentView.findViewById(android.R.id.text1);
            TextView button1 = (TextView) contentView.findViewById(android.R.id.button1);
            
            messageView.setText(message);
            button1.setText(buttonTitle1);
            
            CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dlg);
            clickHandler.wrapClickListener(listener);
            button1.setOnClickListener(clickHandler);

            dlg.setContentView(contentView);
            dlg.setCancelable(cancelable);
            dlg.show();
        }
        return dlg;
    }
    
    /**
     * Works like show2ButtonsDialog with a single button and layout1, and sets the title even when
     * it is null.
     */
    public static final Dialog showSimpleErrorDialog(Context context, String title, String message, String buttonTitle1, View.OnClickListener listener, boolean cancelable) {
        Dialog dlg = null;
        if (!TextUtils.isEmpty(message)) {
            dlg = createStyledContextMenuDialog(context);
            if (dlg != null) {
                LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View contentView = li.inflate(R.layout.message_dialog_layout1, null, false);
                TextView titleView = (TextView) contentView.findViewById(android.R.id.title);
                TextView messageView = (TextView) contentView.findViewById(android.R.id.text1);
                TextView button1 = (TextView) contentView.findViewById(android.R.id.button1);

                titleView.setText(title);
                messageView.setText(message);
                button1.setText(buttonTitle1);
                
                CancelabilityClickHandler clickHandler = new CancelabilityClickHandler(dlg);
                clickHandler.wrapClickListener(listener);
                button1.setOnClickListener(clickHandler);

                dlg.setContentView(contentView);
                dlg.setCancelable(cancelable);
                dlg.show();
            }
        }
        return dlg;
    }
    
    public static final Dialog showOnlyCancelButtonTitleContextMenu(Context context, String title, int[] itemsRes,
            OnContextMenuItemClickListener itemClickListener, OnConetxtMenuCancelListener cancelListener,
            boolean cancelable) {
        // A null itemsRes gives an empty array. With a null context, the array keeps its length
        // but every entry stays null.
        String[] itemarray = new String[itemsRes == null ? 0 : itemsRes.length];
        if (context != null && itemsRes != null) {
            int count = itemarray.length;
            for (int i = 0; i < count; i++) {
                itemarray[i] = context.getString(itemsRes[i]);
            }
        }

        return showOnlyCancelButtonTitleContextMenu(context, title, itemarray, itemClickListener, cancelListener, cancelable);
    }
    
    /**
     * A null array becomes an empty list, so the menu shows only its title and cancel button.
     */
    public static final Dialog showOnlyCancelButtonTitleContextMenu(Context context, String title, String[] items,
            OnContextMenuItemClickListener itemClickListener, OnConetxtMenuCancelListener cancelListener,
            boolean cancelable) {
        List<String> itemlist = new ArrayList<String>();
        if (items != null) {
            for (String item : items) {
                itemlist.add(item);
            }
        }

        return showOnlyCancelButtonTitleContextMenu(context, title, itemlist, itemClickListener, cancelListener, cancelable);
    }
    
    /**
     * Shows a list menu anchored to the bottom center, with a title header row and a cancel
     * button. The back key and outside touches follow the cancelable flag.
     */
    public static final Dialog showOnlyCancelButtonTitleContextMenu(Context context, String title, List<String> items,
            OnContextMenuItemClickListener itemClickListener, OnConetxtMenuCancelListener cancelListener,
            boolean cancelable) {

        Dialog dlg = createStyledContextMenuDialog(context);
        if (dlg != null) {
            
            dlg.setCancelable(cancelable);
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = li.inflate(R.layout.context_menu_layout1, null, false);
            ListView lv = (ListView) contentView.findViewById(android.R.id.list);
            
            CancelabilityClickHandler itemClickHandler = new CancelabilityClickHandler(dlg);
            itemClickHandler.setOnContextMenuItemClickListener(itemClickListener);
            lv.setOnItemClickListener(itemClickHandler);
             
            View headView = li.inflate(R.layout.context_menu_title, lv, false);
            // The header is added as not selectable, but it still takes ListView position 0, so
            // the first item is at position 1.
            lv.addHeaderView(headView, null, false);
            TextView titleView = (TextView) headView.findViewById(android.R.id.text1);
            titleView.setText(title);
            
            View cancleView = contentView.findViewById(android.R.id.button1);
            CancelabilityClickHandler cancelHandler = new CancelabilityClickHandler(dlg);
            // No click listener is wrapped here, so a tap only dismisses the dialog and then calls
            // cancelListener.
            cancelHandler.setOnConetxtMenuCancelListener(cancelListener);
            cancleView.setOnClickListener(cancelHandler);
            
            // The adapter starts empty with change notification turned off. Items are added after
            // show() and announced with a single notify.
            ArrayAdapter<String> adapter = new ContextMenuAdapter(context, R.layout.context_menu_item,
                    new ArrayList<String>());
            adapter.setNotifyOnChange(false);
            
            dlg.setContentView(contentView);
            lv.setAdapter(adapter);
            // Sets the gravity on the window attributes before show(), so the menu appears at the
            // bottom center.
            dlg.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            dlg.show();

            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        }

        return dlg;
    }
    
    /**
     * A null ctx returns null, which every caller checks before building a view.
     */
    private static synchronized Dialog createStyledContextMenuDialog(Context ctx) {
        return  ctx != null ? new Dialog(ctx, R.style.ContextMenuDialogStyle) : null;
    }
    
    public interface OnContextMenuItemClickListener {
        /**
         * position is the ListView position, which counts the header row; value is the item's
         * string.
         */
        void onContextMenuItemClick(Dialog dlg, View view, int position, String value);
    }
    
    public interface OnConetxtMenuCancelListener {
        void onContextMenuCancel(Dialog dlg);
    }
    
    /**
     * A separate instance is made for each clickable view. It holds the dialog and only the
     * listener that was set on it; the rest stay null and are skipped.
     */
    private static class CancelabilityClickHandler implements View.OnClickListener, AdapterView.OnItemClickListener {
        private Dialog dialog;
        private OnContextMenuItemClickListener itemClickListener;
        private OnConetxtMenuCancelListener contextMenuCancelListener;
        private View.OnClickListener wrappedClickListener;
        
        private CancelabilityClickHandler(Dialog dlg) {
            dialog = dlg;
        }
        
        private void wrapClickListener(View.OnClickListener l) {
            this.wrappedClickListener = l;
        }
        
        private void setOnConetxtMenuCancelListener(OnConetxtMenuCancelListener l) {
            contextMenuCancelListener = l;
        }
        
        private void setOnContextMenuItemClickListener(OnContextMenuItemClickListener l) {
            itemClickListener = l;
        }
        
        /**
         * Acts only while the dialog is showing, so a second tap after it has closed does nothing
         * here; otherwise it calls both dismiss() and cancel().
         */
        private void dismissDialog(){
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
                dialog.cancel();
            }
        }
        
        /**
         * The wrapped listener runs while the dialog is still showing. The cancel listener runs
         * after the dialog is dismissed.
         */
        @Override
        public void onClick(View v) {
            if(wrappedClickListener != null){
                wrappedClickListener.onClick(v);
            }
            
            if (dialog != null) {
                dismissDialog();
                if (contextMenuCancelListener != null) {
                    contextMenuCancelListener.onContextMenuCancel(dialog);
                }
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dismisses before reporting, so the listener receives a dialog that has already been
            // closed.
            dismissDialog();

            if (itemClickListener != null) {
                ListView lv = (ListView) parent;
                // getItemAtPosition takes the header into account: position 1 returns the
                // adapter's item 0.
                String value = (String) lv.getItemAtPosition(position);
                itemClickListener.onContextMenuItemClick(dialog, view, position, value);
            }
        }
    }

    /**
     * Caches the row's text view so a recycled row skips findViewById.
     */
    static class ContextMenuViewHolder {
        TextView text;
    }

    private static class ContextMenuAdapter extends ArrayAdapter<String> {
        private int itemLayout;

        public ContextMenuAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            itemLayout = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContextMenuViewHolder holder = null;

            // Inflates a row only when there is no recycled view; a recycled view gets its holder
            // back from its tag.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(itemLayout, parent, false);
                holder = new ContextMenuViewHolder();
                holder.text = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);

            } else {
                holder = (ContextMenuViewHolder) convertView.getTag();
            }

            holder.text.setText(getItem(position));
            return convertView;

        }
    }
}
