/*
 * Shows the books available to the current user for one language and opens a book's audio list
 * when a row is tapped. initAdapter takes the user manager's books and filters them by language.
 * Roles other than STUDENT and STUDY_HALL are also filtered by the selected library. It then
 * stores each book's total audio duration before binding the list, or shows a dialog when nothing
 * matches. Pull-to-refresh runs BooksAsyncTask. A successful request broadcasts
 * NOTIFY_REQUEST_BOOKS, and the receiver answers it by rebuilding the list through initData. The
 * receiver is registered in initComponent and unregistered in onDestroyView, so it only reacts
 * while the view exists.
 */
package belrevik.influxaudiobook.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import belrevik.influxaudiobook.R;
import belrevik.influxaudiobook.activity.LoginActivity;
import belrevik.influxaudiobook.application.InfluxAudioBookApplication;
import belrevik.influxaudiobook.fragment.adapter.BooksAdapter;
import belrevik.influxaudiobook.model.Audio;
import belrevik.influxaudiobook.model.Book;
import belrevik.influxaudiobook.model.Language;
import belrevik.influxaudiobook.model.Lesson;
import belrevik.influxaudiobook.model.Level;
import belrevik.influxaudiobook.model.enums.EnumLanguages;
import belrevik.influxaudiobook.model.enums.EnumUserRole;
import belrevik.influxaudiobook.requests.APIBooksMethodsResponse;
import belrevik.influxaudiobook.requests.WebserviceHttpClient;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;

public class Books extends BaseFragment {

    //Componentes.
    private ProgressBar progressBar = null;
    private ListView listView = null;
    private BooksAdapter adapter = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * Only ENGLISH and SPANISH can match a book in getBooksStudentStudyHall, so any other value
     * leaves the list empty and brings up the no-books dialog.
     */
    private EnumLanguages selectedLanguage = null;
    private TextView txtNoData = null;

    //Intents.
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Listens on the app's local notification channel; the extras keys decide what to do, and
        // several keys may arrive in one intent.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // A book request notice takes priority over the audio and photo keys and rebuilds the
            // whole list from the user manager's data.
            if (bundle.containsKey(InfluxAudioBookConstants.NOTIFY_REQUEST_BOOKS)) {
                initData();
            } else if (bundle.containsKey(InfluxAudioBookConstants.NOTIFY_AUDIO_DOWNLOAD) || bundle.containsKey(InfluxAudioBookConstants.NOTIFY_AUDIO_DELETE) || bundle.containsKey(InfluxAudioBookConstants.NOTIFY_PHOTO_DOWNLOAD)) {
                if (adapter != null) {
                    if (!adapter.isEmpty()) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            // Checked separately from the branch above, so a single intent can both refresh the
            // list and hide the player.
            if (bundle.containsKey(InfluxAudioBookConstants.NOTIFY_AUDIO_END)) {
                // The player is hidden when the audio-end flag is false; if the extra is not a
                // boolean, the default false also hides it.
                if (!intent.getBooleanExtra(InfluxAudioBookConstants.NOTIFY_AUDIO_END, false)) {
                    showHidePlayer(false);
                }
            }
        }
    };

    /**
     * Construtor padrão.
     */
    public Books() {
        layoutId = R.layout.books;
        // Default language for the plain constructor; newInstance overwrites it after
        // construction.
        this.selectedLanguage = InfluxAudioBookApplication.getUserManager().getSelectedLanguage();
    }

    /**
     * Runs the constructor first, so the language passed here replaces the one read from the user
     * manager.
     */
    public static Books newInstance(EnumLanguages language) {
        Books fragment = new Books();
        fragment.selectedLanguage = language;
        return fragment;
    }

    /**
     * Realiza a primeira personalizacao dos componentes desse fragment.
     *
     * @param fragment View raiz da tela.
     */
    @Override
    protected void initComponent(View fragment) {
        InfluxAudioBookApplication.audioCacheConfiguration();
        setHasOptionsMenu(true);
        setToolbarTitle(R.drawable.img_logo);
        progressBar = fragment.findViewById(R.id.books_progressbar);
        swipeRefreshLayout = fragment.findViewById(R.id.books_swiperefresh);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.secondaryColor), getResources().getColor(R.color.secondaryColorDark));
        listView = fragment.findViewById(R.id.books_listview);
        txtNoData = fragment.findViewById(R.id.txtNodata);
        setSoftInptMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Paired with the unregister in onDestroyView; if either call moves, broadcasts may arrive
        // after the list's views are gone.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK));
    }

    /**
     * Finaliza os componentes.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);
        super.onDestroyView();
    }

    /**
     * Realiza listeners.
     */
    @Override
    protected void initListeners() {
        //Atualiza.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull fetches from the server instead of only rebuilding from local data; the
                // swipe spinner is stopped later in initAdapter.
                requestBooks();
            }
        });

        //Clicks.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                actionSelected(position);
            }
        });
    }

    /**
     * Carrega os dados iniciais do fragment.
     */
    @Override
    protected void initData() {
        // Builds the list only from books already held by the user manager; no network request is
        // made here.
        initAdapter();
    }

    /**
     * Inicializa o adapter.
     */
    private void initAdapter() {
        // Each rebuild ends a pending pull-to-refresh, whether it came from the broadcast or from
        // a failed request.
        if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.VISIBLE);

        List<Book> fullList;
        // Students and study-hall users see every book in the language; any other role also needs
        // a matching library, see getBooksProfessor.
        if (InfluxAudioBookApplication.getUserManager().getSelectedRole() == EnumUserRole.STUDENT || InfluxAudioBookApplication.getUserManager().getSelectedRole() == EnumUserRole.STUDY_HALL) {
            fullList = getBooksStudentStudyHall();
        } else {
            fullList = getBooksProfessor();
        }

        // Must run before the adapter is built so rows show totals; it writes into the same Book
        // objects the user manager holds.
        calcBooksTime(fullList);

        // With no books, a non-cancelable dialog offers two paths: log in again, which opens
        // LoginActivity and finishes this activity, or do nothing, which shows the no-data text in
        // place of the list.
        if (fullList != null && fullList.size() > 0) {
            swipeRefreshLayout.setEnabled(true);
            txtNoData.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter = new BooksAdapter(getActivity(), fullList);
            listView.setAdapter(adapter);
        } else {
            progressBar.setVisibility(View.GONE);

            AlertDialog.Builder builder;
            // From API 21 on, the dialog uses the platform material alert theme; older devices get
            // the default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
            else
                builder = new AlertDialog.Builder(getActivity());

            builder.setCancelable(false);
            builder.setTitle("Falha na Sincronização")
                    .setMessage("Nenhum livro encontrado, o que deseja fazer?")
                    .setPositiveButton("Logar Novamente", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton("Nada", (dialog, which) -> {
                        swipeRefreshLayout.setEnabled(true);
                        txtNoData.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Walks books, then levels, then languages, comparing each language name case-insensitively
     * with the Portuguese name of the selected language. The labeled break adds a book at most
     * once, at its first match: with ENGLISH selected, a book whose level A lists only Spanish and
     * whose level B lists English twice is added once, at level B's first entry. Books with no
     * levels are skipped.
     */
    private List<Book> getBooksStudentStudyHall() {
        List<Book> fullList = new ArrayList<>();
        if (InfluxAudioBookApplication.getUserManager().getListBooks() != null && InfluxAudioBookApplication.getUserManager().getListBooks().size() > 0) {
            for (int i = 0; i < InfluxAudioBookApplication.getUserManager().getListBooks().size(); i++) {
                Book book = InfluxAudioBookApplication.getUserManager().getListBooks().get(i);
                if (book.getLevels() != null && book.getLevels().size() > 0) {
                    loopLevels:
                    for (int j = 0; j < book.getLevels().size(); j++) {
                        Level level = book.getLevels().get(j);

                        if (level.getLanguages() != null && level.getLanguages().size() > 0) {
                            for (int k = 0; k < level.getLanguages().size(); k++) {
                                Language lang = level.getLanguages().get(k);

                                if (selectedLanguage == EnumLanguages.ENGLISH) {
                                    if (lang.getName().equalsIgnoreCase(EnumLanguages.STR_PT_ENGLISH)) {
                                        fullList.add(book);
                                        break loopLevels;
                                    }
                                } else if (selectedLanguage == EnumLanguages.SPANISH) {
                                    if (lang.getName().equalsIgnoreCase(EnumLanguages.STR_PT_SPANISH)) {
                                        fullList.add(book);
                                        break loopLevels;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return fullList;
    }

    /**
     * Narrows the language-filtered list to books with a library whose reference code equals the
     * user's selected library; the break keeps a book from being added twice when several of its
     * libraries match.
     */
    private List<Book> getBooksProfessor() {
        List<Book> tmpList = getBooksStudentStudyHall();
        List<Book> fullList = new ArrayList<>();
        if (tmpList != null && tmpList.size() > 0) {
            for (int i = 0; i < tmpList.size(); i++) {
                Book book = tmpList.get(i);
                if (book.getLibraries() != null && book.getLibraries().size() > 0) {
                    for (int j = 0; j < book.getLibraries().size(); j++) {
                        if (book.getLibraries().get(j).getReferenceCode() == InfluxAudioBookApplication.getUserManager().getSelectedLibrary()) {
                            fullList.add(book);
                            break;
                        }
                    }
                }
            }
        }
        return fullList;
    }

    /**
     * Calcula o tempo total dos livros disponiveis.
     *
     * @param tmpList Lista com os livros.
     */
    private void calcBooksTime(List<Book> tmpList) {
        if (tmpList != null && tmpList.size() > 0) {
            for (int i = 0; i < tmpList.size(); i++) {
                Book book = tmpList.get(i);

                // Reset for each book so totals do not carry over from the previous one.
                int total = 0;
                if (book.getAudios() != null && book.getAudios().size() > 0) {
                    for (int j = 0; j < book.getAudios().size(); j++) {
                        Audio audio = book.getAudios().get(j);
                        total = total + audio.getDuration();
                    }
                }

                if (book.getLessons() != null && book.getLessons().size() > 0) {
                    for (int j = 0; j < book.getLessons().size(); j++) {
                        Lesson lesson = book.getLessons().get(j);
                        if (lesson.getAudios() != null && lesson.getAudios().size() > 0) {
                            for (int k = 0; k < lesson.getAudios().size(); k++) {
                                Audio audio = lesson.getAudios().get(k);
                                total = total + audio.getDuration();
                            }
                        }
                    }
                }

                book.setDuration(total);
            }
        }
    }

    private void requestBooks() {
        new BooksAsyncTask(getActivity()).execute();
    }

    /**
     * Trata requisicoes assincronas.
     */
    private class BooksAsyncTask extends AsyncTask<Void, Void, Void> {
        private Activity ctx = null;
        private boolean responseOK = false;

        public BooksAsyncTask(Activity context) {
            ctx = context;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request starts.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            // A successful answer rebuilds the list through NOTIFY_REQUEST_BOOKS.
            if (!responseOK) {
                // After a failed request the cached books are shown again, which also stops the
                // pull-to-refresh spinner.
                initAdapter();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // onPostExecute reads responseOK as these callbacks leave it; it stays false unless
            // onSuccess ran.
            WebserviceHttpClient.syncGet(getActivity(), "https://api.audiobook-portal.example/book", new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    responseOK = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // The response is parsed before the broadcast is sent, so the rebuild
                    // triggered by NOTIFY_REQUEST_BOOKS runs after parsing.
                    new APIBooksMethodsResponse(getActivity()).parseGetBooksResponse(responseString);
                    responseOK = true;
                    notificationCenter(InfluxAudioBookConstants.NOTIFICATION_CENTER_INFLUXAUDIOBOOK, InfluxAudioBookConstants.NOTIFY_REQUEST_BOOKS);
                }
            });
            return null;
        }
    }

    private void handlerError(String message) {

    }

    /**
     * Acao de click no item
     */
    private void actionSelected(int position) {
        if (adapter != null) {
            if (!adapter.isEmpty()) {
                Book book = (Book) adapter.getItem(position);
                InfluxAudioBookApplication.getUserManager().setSelectedBook(book);
                switchContent(BookAudios.newInstance(book), true);
            }
        }
    }
}
