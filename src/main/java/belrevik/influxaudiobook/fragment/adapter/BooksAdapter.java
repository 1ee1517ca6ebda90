/*
 * Binds a searchable list of books to rows that show a cover, name, duration in minutes and a
 * button that reflects each book's audio-cache state: a download icon, a trash icon or a progress
 * spinner. Covers come from the local disk when present; otherwise they are downloaded with
 * ImageLoader and written to disk for the next bind. Filtering replaces the displayed list with
 * the books from the full list whose names match. The full list stays the source for lookups.
 * Deleting takes two steps: the trash click stores the book's reference code in the tag field and
 * opens a confirmation dialog, and only the dialog's OK handler calls deleteAudioBook, which reads
 * and then clears that code.
 */
package belrevik.influxaudiobook.fragment.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.model.base.ViewHolder;
import belrevik.influxaudiobook.model.enums.EnumTeacherType;
import belrevik.influxaudiobook.model.enums.EnumUserRole;
import belrevik.influxaudiobook.utils.AlertUtils;
import belrevik.influxaudiobook.utils.ConvertUtils;
import belrevik.influxaudiobook.utils.ImageController;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;
import belrevik.influxaudiobook.utils.StringUtils;

public class BooksAdapter extends BaseAdapter implements Filterable {

    /**
     * Used to inflate rows, build dialogs, resolve strings and send the local broadcast.
     */
    private Context context = null;

    /**
     * Full, unfiltered source list. Filtering reads from it, and the download and delete handlers
     * look books up in it by reference code.
     */
    private List<Book> list = null;

    /**
     * The list actually shown. Count, items, ids and row data all come from here, not from the
     * full list.
     */
    private List<Book> listFiltered = null;

    /**
     * Reference code of the book waiting for delete confirmation. The trash click sets it, and
     * deleteAudioBook consumes it and resets it to null.
     */
    private String tag = null;

    /**
     * Image controller built over the application's local storage.
     */
    private ImageController controller = null;

    public BooksAdapter(final Context context, final List<Book> list) {

        this.context = context;

        this.list = list;

        // Starts as the same list object as the full list, so positions match until a filter
        // publishes a new list.
        this.listFiltered = list;

        controller = new ImageController(InfluxAudioBookApplication.getLocalStorage());

    }

    @Override
    public int getCount() {

        return listFiltered.size();

    }

    @Override
    public Object getItem(final int position) {

        return listFiltered.get(position);

    }

    @Override
    public long getItemId(final int position) {

        // The id comes from the book's hashCode rather than its position in the filtered list.
        return listFiltered.get(position).hashCode();

    }

    @Override
    public View getView(final int position, final View view, final ViewGroup viewGroup) {

        // A new row is inflated on every call and the passed-in view is not reused, so every row
        // is bound from scratch.
        View myView = LayoutInflater.from(context).inflate(R.layout.row_book, viewGroup, false);

        final Book book = listFiltered.get(position);

        ImageView downloadButton = ViewHolder.get(myView, R.id.book_status_download);

        ProgressBar statusProgress = ViewHolder.get(myView, R.id.book_status_progress);

        final ImageView imageView = ViewHolder.get(myView, R.id.book_image);

        final ProgressBar progressBarDownload = ViewHolder.get(myView, R.id.progress);

        // A book with no image URL leaves the image view and its spinner as the layout inflates
        // them.
        if (!StringUtils.isNullOrEmpty(book.getImage())) {

            // The disk copy is looked up by the image URL, the same key that writeOnDisk uses
            // below.
            Bitmap image = ImageController.getImage(book.getImage());

            if (image != null) {

                imageView.setImageBitmap(image);

                progressBarDownload.setVisibility(View.GONE);

            } else {

                // download image
                ImageLoader.getInstance().loadImage(book.getImage(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    // The callback writes into the final views captured for this particular row.
                    // Saving the bitmap under its URL lets the next bind of the book load it from
                    // disk instead of downloading it again.
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                        // Any failure while setting the bitmap or writing it to disk is logged
                        // here, not thrown out of the loader's callback.
                        try {

                            progressBarDownload.setVisibility(View.GONE);

                            imageView.setImageBitmap(bitmap);

                            // save image in local disc
                            ImageController.writeOnDisk(book.getImage(), bitmap);

                        } catch (Exception e) {
                            Log.e(InfluxAudioBookApplication.TAG, "Erro ao baixar imagem.", e);
                        }

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });

            }

        }

        LinearLayout relBackBook = ViewHolder.get(myView, R.id.relBackBook);

        // Stripes go by position in the filtered list, so position 0 gets light grey
        // (247,247,247), 1 white, 2 grey again.
        if (position % 2 == 0)
            relBackBook.setBackgroundColor(Color.rgb(247, 247, 247));
        else
            relBackBook.setBackgroundColor(Color.rgb(255, 255, 255));

        // When login failed, no download or delete control is shown, and the status spinner keeps
        // its inflated visibility.
        if (InfluxAudioBookApplication.isErrorLogin()) {

            // hide download button
            downloadButton.setVisibility(View.GONE);

        } else {

            // The click handlers find the book through this reference code held in the button's
            // tag, not through the captured position.
            downloadButton.setTag(book.getReferenceCode());

            // Cache state picks the row's control: a downloaded book gets trash, a book
            // downloading or queued gets the spinner, and any other book gets the download button.
            if (InfluxAudioBookApplication.getAudioCache().isBookDownloaded(book)) {

                statusProgress.setVisibility(View.GONE);

                // In the TESTS library a downloaded book offers no delete button.
                if (InfluxAudioBookApplication.getUserManager().getSelectedLibrary() != EnumTeacherType.TESTS) {

                    downloadButton.setVisibility(View.VISIBLE);

                    downloadButton.setImageResource(R.drawable.icon_trash);

                    downloadButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {

                            if (v.getTag() == null) {
                                return;
                            }

                            // Keeping the code in the field is how deleteAudioBook, run later from
                            // the dialog, knows which book to delete.
                            tag = (String) v.getTag();

                            // If the manager, user or role is missing, the plain confirmation
                            // without a password is shown.
                            if (InfluxAudioBookApplication.getUserManager() != null
                                    && InfluxAudioBookApplication.getUserManager().getUser() != null
                                    && InfluxAudioBookApplication.getUserManager().getUser().getRole() != null) {

                                // Any role other than STUDENT must type a password (showEdit
                                // true). Students only confirm.
                                if (InfluxAudioBookApplication.getUserManager().getUser().getRole()
                                        .getReferenceCode() != EnumUserRole.STUDENT) {
                                    showMessage(context, context.getString(R.string.message_remove_book),
                                            context.getString(R.string.message_remove_audio_password), true);
                                } else {
                                    showMessage(context, context.getString(R.string.label_attention),
                                            context.getString(R.string.message_remove_audios_book), false);
                                }

                            } else {
                                showMessage(context, context.getString(R.string.label_attention),
                                        context.getString(R.string.message_remove_audios_book), false);
                            }

                        }

                    });

                } else {

                    // hide download button
                    downloadButton.setVisibility(View.GONE);

                }

            } else if (InfluxAudioBookApplication.getAudioCache().isBookDownloading(book)
                    || InfluxAudioBookApplication.getAudioCache().isBookQueue(book)) {

                // hide download button
                downloadButton.setVisibility(View.GONE);

                // set visible progress
                statusProgress.setVisibility(View.VISIBLE);

            } else {

                downloadButton.setVisibility(View.VISIBLE);

                statusProgress.setVisibility(View.GONE);

                downloadButton.setImageResource(R.drawable.icon_download_songs);

                downloadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if (v.getTag() == null) {
                            return;
                        }

                        // indexOf relies on Book.equals, so it finds the book only when equality
                        // holds against a Book built from the reference code alone. When not found
                        // it returns -1 and nothing happens.
                        int position = list.indexOf(new Book((String) v.getTag()));

                        if (position >= 0 && position <= list.size()) {
                            InfluxAudioBookApplication.getAudioCache().downloadBook(context, list.get(position));

                            // notify
                            notifyDataSetChanged();
                        }

                    }

                });

            }

        }

        TextView txtBookname = ViewHolder.get(myView, R.id.txtBookname);

        txtBookname.setText(book.getName());

        TextView txtBooktime = ViewHolder.get(myView, R.id.txtBooktime);

        // The duration is in seconds, converted by ConvertUtils, with " min" appended.
        txtBooktime.setText(ConvertUtils.convertSecondsToMin(book.getDuration()) + " min");

        return myView;

    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter whose results replace listFiltered.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                // performFiltering stores a List<Book> in values, which is why this cast holds.
                // Publishing swaps the displayed list and redraws.
                listFiltered = (List<Book>) filterResults.values;

                notifyDataSetChanged();

            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                // Android's Filter runs this step off the UI thread. It only reads the full list
                // and builds a new one, so the displayed list is not touched until publish.
                List<Book> listFiltered = getFilteredResults(charSequence);

                FilterResults results = new FilterResults();

                results.values = listFiltered;

                return results;

            }
        };
    }

    /**
     * Builds a new list, in source order, of the books whose name matches the text according to
     * StringUtils.existInString. The search always starts from the full list, so narrowing and
     * widening both work.
     */
    private List<Book> getFilteredResults(CharSequence textToFind) {

        List<Book> listFiltered = new ArrayList<Book>();

        String filter = textToFind.toString();

        for (Book book : this.list) {

            if (StringUtils.existInString(book.getName(), filter)) {

                listFiltered.add(book);

            }
        }

        return listFiltered;

    }

    /**
     * Returns the displayed list itself, not a copy.
     */
    public List<Book> getListFiltered() {

        return listFiltered;

    }

    private void deleteAudioBook() {

        if (tag != null) {

            int i = list.indexOf(new Book(tag));

            // Bounds check so that a code not found (-1) does nothing but clear the tag.
            if (i >= 0 && i < list.size()) {

                // The broadcast is sent only when the cache reports a successful delete. The rows
                // are refreshed either way.
                if (InfluxAudioBookApplication.getAudioCache().deleteAudiosBook(list.get(i))) {

                    Intent intNotification = new Intent(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK);

                    intNotification.putExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_DELETE, true);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(intNotification);

                }

                // notify
                this.notifyDataSetChanged();

            }

            // The tag is cleared whether or not a book matched, so a later confirmation cannot act
            // on a stale code.
            tag = null;

        }

    }

    /**
     * Shows a confirmation dialog whose OK button deletes the pending book. With showEdit, a
     * masked text field is added, and OK deletes only if the typed text equals the stored
     * password.
     */
    private void showMessage(final Context context, String title, String message, final boolean showEdit) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);
        builder.setMessage(message);

        final EditText input;

        final BooksAdapter instance = this;

        // set input
        input = new EditText(context);
        // The EditText is always created but is attached to the dialog only when a password is
        // required.
        if (showEdit) {
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));

            // Combining the text class with the password variation masks the typed characters.
            input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

            builder.setView(input);
        }

        builder.setPositiveButton(context.getString(R.string.label_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The stored login password is preferred, and the user's PIN is used when that is
                // null or empty.
                if (showEdit) {
                    // get password
                    String password = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_USER_PASSWORD, String.class);

                    if (StringUtils.isNullOrEmpty(password)) {
                        password = InfluxAudioBookApplication.getUserManager().getUser().getPin();
                    }

                    // Empty input, or no password and no PIN available, shows the invalid-password
                    // alert, the same as a wrong entry.
                    if (password != null && input.getText().toString().length() > 0) {

                        if (password.equals(input.getText().toString())) {

                            instance.deleteAudioBook();

                            dialog.dismiss();

                        } else {

                            AlertUtils.showMessage(context, R.string.label_attention, R.string.message_invalid_password);

                        }

                    } else {

                        AlertUtils.showMessage(context, R.string.label_attention, R.string.message_invalid_password);

                    }

                } else {

                    instance.deleteAudioBook();

                    dialog.dismiss();

                }

                // Hides the keyboard that was forced open when the password dialog appeared.
                if (showEdit) {
                    // hide keyboard
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }

            }

        });

        builder.setNegativeButton(context.getString(R.string.label_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                if (showEdit) {
                    // hide keyboard
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }

            }

        });

        AlertDialog alert = builder.create();

        alert.show();

        // Forces the keyboard open because the password field is the dialog's only input.
        if (showEdit) {
            // show keyboard
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

    }

}
