/*
 * Adapts a book's audio list to rows that show name, lesson, duration, play state and download
 * state, and narrows the rows by name through a Filter. Each row's play icon forwards its position
 * to the PlayPauseListener. A downloaded audio gets a trash icon whose click records the audio's
 * reference code in tag and opens a confirmation dialog. Confirming runs deleteAudio, which
 * removes the file through the app's audio cache, broadcasts the deletion locally and refreshes
 * the list. Filtering always starts from the full list and replaces listFiltered, and the row
 * lookups go through listFiltered while it is set.
 */
package belrevik.influxaudiobook.fragment.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.Audio;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.model.base.ViewHolder;
import belrevik.influxaudiobook.model.enums.EnumUserRole;
import belrevik.influxaudiobook.utils.AlertUtils;
import belrevik.influxaudiobook.utils.ConvertUtils;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;
import belrevik.influxaudiobook.utils.StringUtils;

public class BookAudiosAdapter extends BaseAdapter implements Filterable {

    private Context context = null;
    /**
     * Full, unfiltered audios; filtering and deletion both look up audios here.
     */
    private List<Audio> list = null;
    /**
     * Rows currently shown; it starts as the same list object as list and is replaced by each
     * filter result.
     */
    private List<Audio> listFiltered = null;
    /**
     * Called after each filter result is published; it must be set before the filter runs, since
     * publishResults calls it without a null check.
     */
    private OnSearchCompleted onSearchCompleted;
    private Book book = null;
    private PlayPauseListener listener;
    /**
     * Reference code of the audio waiting for deletion, set by the trash click and cleared by
     * deleteAudio once it runs.
     */
    private String tag = null;

    public BookAudiosAdapter(Context context, Book book, List<Audio> list, PlayPauseListener listener) {
        this.context = context;
        this.list = list;
        this.listFiltered = list;
        this.book = book;
        this.listener = listener;
    }

    public int getCount() {
        return listFiltered != null ? listFiltered.size() : list.size();
    }

    public Object getItem(int position) {
        return listFiltered != null ? listFiltered.get(position) : list.get(position);
    }

    public long getItemId(int position) {
        // Ids are the Audio's hashCode, so they are only as stable and distinct as Audio.hashCode.
        return listFiltered != null ? listFiltered.get(position).hashCode() : list.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on each call and convertView is not reused, so every view state
        // below is set fresh each time.
        View rowView = LayoutInflater.from(context).inflate(
                R.layout.row_book_audios, parent, false);

        // Falls back to the full list when no filtered list is set or when it is empty.
        final Audio audio = listFiltered != null &&  listFiltered.size() > 0 ? listFiltered.get(position) : list.get(position);

        ImageView imgAudioStatusDownload = ViewHolder.get(rowView, R.id.audio_status_download);
        ProgressBar progBar = ViewHolder.get(rowView, R.id.progress);
        LinearLayout relBackAudio = ViewHolder.get(rowView, R.id.relBackAudio);

        ImageView imgAudioStatusImage = ViewHolder.get(rowView, R.id.audio_status_image);

        TextView txtName = ViewHolder.get(rowView, R.id.txtAudioName);
        txtName.setText(audio.getName());

        TextView txtLesson = ViewHolder.get(rowView, R.id.txtAudioLesson);
        if (audio.getLessonName() != null)
            txtLesson.setText(audio.getLessonName());
        else
            txtLesson.setText("");

        TextView txtStatus = ViewHolder.get(rowView, R.id.txtAudioStatus);

        TextView txtTime = ViewHolder.get(rowView, R.id.txtAudioTime);
        txtTime.setText(ConvertUtils.convertSecondsToMin(audio.getDuration())+" min");

        Audio selectedAudio = InfluxAudioBookApplication.getUserManager().getSelectedAudio();
        // The audio whose reference code matches the app's selected audio is highlighted with
        // white text on green_dark; every other row gets black text on white.
        if (selectedAudio != null && audio.getReferenceCode().equals(selectedAudio.getReferenceCode())) {
            txtName.setTextColor(Color.rgb(255, 255, 255));
            txtLesson.setTextColor(Color.rgb(255, 255, 255));
            txtTime.setTextColor(Color.rgb(255, 255, 255));
            relBackAudio.setBackgroundResource(R.color.green_dark);
        } else {
            txtName.setTextColor(Color.rgb(0, 0, 0));
            txtLesson.setTextColor(Color.rgb(0, 0, 0));
            txtTime.setTextColor(Color.rgb(0, 0, 0));
            relBackAudio.setBackgroundResource(R.color.white);
        }

        // A playing audio shows a pause icon and hides the status text; any other audio shows a
        // play icon.
        if (audio.isPlaying()) {
            txtStatus.setVisibility(View.GONE);
            imgAudioStatusImage.setImageResource(R.drawable.icon_pause);
        } else {
            imgAudioStatusImage.setImageResource(R.drawable.icon_play);
        }
        imgAudioStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the position is passed, and it indexes the rows currently shown, which
                // after a search means listFiltered.
                listener.onClick(position);
            }
        });

        // After a failed login the download/delete icon is hidden and no download state is shown.
        if(InfluxAudioBookApplication.isErrorLogin()) {
            imgAudioStatusDownload.setVisibility(View.GONE);
        }
        else{
            // The reference code is stored on the icon so the click handler can tell which audio
            // to delete.
            imgAudioStatusDownload.setTag(audio.getReferenceCode());
            if (InfluxAudioBookApplication.getAudioCache().isAudioDownloaded(audio)) {
                txtStatus.setVisibility(View.GONE);
                progBar.setVisibility(View.GONE);
                imgAudioStatusDownload.setVisibility(View.VISIBLE);
                imgAudioStatusDownload.setImageResource(R.drawable.icon_trash);
                imgAudioStatusDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.getTag() == null) return;

                        tag = (String) v.getTag();

                        // When no user or role is known, only the plain confirmation is shown,
                        // without a password field.
                        if(InfluxAudioBookApplication.getUserManager() == null || InfluxAudioBookApplication.getUserManager().getUser() == null
                                || InfluxAudioBookApplication.getUserManager().getUser().getRole() == null) {
                            showMessage(context, context.getString(R.string.label_attention), context.getString(R.string.message_remove_audio_message), false);
                            return;
                        }

                        // Any role other than STUDENT must confirm with a password; a student gets
                        // the plain confirmation, whose OK deletes directly.
                        if (InfluxAudioBookApplication.getUserManager().getUser().getRole().getReferenceCode() != EnumUserRole.STUDENT) {
                            showMessage(context, context.getString(R.string.message_remove_audio), context.getString(R.string.message_remove_audio_password), true);
                        } else {
                            showMessage(context, context.getString(R.string.label_attention), context.getString(R.string.message_remove_audio_message), false);
                        }
                    }
                });
            } else {
                // For an audio that is not downloaded, a running download shows the progress bar
                // and otherwise the download icon is shown; the queue status text appears only for
                // queued audios.
                if (InfluxAudioBookApplication.getAudioCache().isAudioDownloading(audio)) {
                    imgAudioStatusDownload.setVisibility(View.GONE);
                    progBar.setVisibility(View.VISIBLE);
                } else {
                    imgAudioStatusDownload.setVisibility(View.VISIBLE);
                    progBar.setVisibility(View.GONE);
                    imgAudioStatusDownload.setImageResource(R.drawable.icon_download_songs);
                }
                if (InfluxAudioBookApplication.getAudioCache().isAudioQueue(audio))
                    txtStatus.setVisibility(View.VISIBLE);
                else
                    txtStatus.setVisibility(View.GONE);
            }
        }
        return rowView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                listFiltered = (List) results.values;
                notifyDataSetChanged();
                onSearchCompleted.onSearchCompleted();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // performFiltering runs on the Filter's worker thread and publishResults on the UI
                // thread, so the list swap and notifyDataSetChanged happen on the UI thread.
                List filteredResults = getFilteredResults(constraint);
                FilterResults res = new FilterResults();
                res.values = filteredResults;
                return res;
            }
        };
    }

    private List<Audio> getFilteredResults(CharSequence constraint) {
        List<Audio> filteredList = new ArrayList<>();
        String filterPattern = constraint.toString();


        // Always scans the full list, so each search starts over rather than narrowing the
        // previous result; matching is delegated to StringUtils.existInString with the audio name
        // and the raw constraint text.
        for(Audio audio : list){
            if(StringUtils.existInString(audio.getName(), filterPattern)) filteredList.add(audio);
        }

        return filteredList;
    }

    public List<Audio> getListFiltered() {
        return listFiltered;
    }

    public void setOnSearchCompleted(OnSearchCompleted onSearchCompleted) {
        this.onSearchCompleted = onSearchCompleted;
    }

    private void deleteAudio() {
        if (tag != null) {
            // The audio is found by building an Audio from the tag, so the match depends on
            // Audio.equals; the full list is searched, not the filtered one.
            int idx = list.indexOf(new Audio(tag));
            if (idx >= 0 && idx < list.size()) {
                // The broadcast goes out only when the cache reports a successful delete, but the
                // rows are refreshed either way.
                if (InfluxAudioBookApplication.getAudioCache().deleteAudio(list.get(idx))) {
                    Intent intent = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);
                    intent.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_DELETE, true);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
                notifyDataSetChanged();
            }
            // Cleared even when no audio matched, so a stale code is not reused by a later
            // confirmation.
            tag = null;
        }
    }

    /**
     * Builds the confirmation dialog; with getPass set, the dialog holds a password field and the
     * soft keyboard is forced open for it.
     */
    private void showMessage(final Context context, String title, String message, final boolean getPass) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        final EditText input = new EditText(context);
        if (getPass) {
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.FILL_PARENT));
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            builder.setView(input);
        }

        builder.setPositiveButton(context.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (getPass)
                {
                    // The expected password is the saved login password, or the user's PIN when
                    // none is saved; e.g. an empty saved value with a PIN set compares the input
                    // against the PIN.
                    String userPass = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_PASSWORD, String.class);
                    if (StringUtils.isNullOrEmpty(userPass))
                        userPass = InfluxAudioBookApplication.getUserManager().getUser().getPin();
                    // An empty input or a missing expected password is rejected with the same
                    // invalid-password alert as a wrong one, and nothing is deleted.
                    if (userPass != null && input.getText().toString().length() > 0) {
                        if (userPass.equals(input.getText().toString()))
                        {
                            deleteAudio();
                            dialog.dismiss();
                        }
                        else
                            AlertUtils.showMessage(context, R.string.label_attention, R.string.message_invalid_password);
                    }
                    else
                        AlertUtils.showMessage(context, R.string.label_attention, R.string.message_invalid_password);
                }
                else
                {
                    deleteAudio();
                    dialog.dismiss();
                }

                // Toggles the keyboard that was forced open when the dialog appeared.
                if (getPass) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (getPass) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        });
        builder.create().show();

        // Forced open after show() so the password field can be typed into at once; both buttons
        // toggle it again.
        if (getPass) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Receives the row position of a tapped play/pause icon.
     */
    public interface PlayPauseListener{
        void onClick(int pos);
    }
    public interface OnSearchCompleted {
        public void onSearchCompleted();
    }
}
