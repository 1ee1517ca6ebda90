/*
 * Keeps the session's in-memory state: the logged-in user, the book list and the audio list, plus
 * the current language, book, role, library type and audio selections. Most members are plain
 * accessors. getUser is the exception: it lazily rebuilds the user from the login response saved
 * in shared preferences when none is held. Selections start as English, student role and student
 * library type.
 */
package belrevik.influxaudiobook.model;

import android.content.Context;

import java.util.List;

import belrevik.influxaudiobook.model.enums.EnumLanguages;
import belrevik.influxaudiobook.model.enums.EnumTeacherType;
import belrevik.influxaudiobook.model.enums.EnumUserRole;
import belrevik.influxaudiobook.requests.APILoginMethodsResponse;
import belrevik.influxaudiobook.utils.InfluxAudioBookConstants;
import belrevik.influxaudiobook.utils.SharedPreferencesUtils;

public class UserManager {

    private User user = null;
    private List<Book> listBooks = null;
    private EnumLanguages selectedLanguage = EnumLanguages.ENGLISH;
    private Book selectedBook = null;
    private EnumUserRole selectedRole = EnumUserRole.STUDENT;
    private EnumTeacherType selectedLibrary = EnumTeacherType.STUDENT;
    private Audio selectedAudio = null;
    private List<Audio> booksAudioList = null;

    /**
     * Kept only so getUser can build the APILoginMethodsResponse parser.
     */
    private final Context context;


    public UserManager (Context context) {
        this.context = context;
        this.user = null;
    }


    public void setUser(User user) {
        // Setting null does not keep getUser returning null: the next getUser call reloads the
        // stored login response if one exists.
        this.user = user;
    }

    public User getUser() {
        // When no user is held, getUser reads the string saved under LOGIN_RESPONSE and parses it.
        // The result is cached in user, so later calls skip preferences. If nothing is stored, it
        // returns null and tries again on the next call.
        if (this.user == null) {
            String storedUserInfo = SharedPreferencesUtils.getInstance().getValue(InfluxAudioBookConstants.LOGIN_RESPONSE, String.class);
            if (storedUserInfo != null) {
                user = new APILoginMethodsResponse(this.context).parsePostLoginResponse(storedUserInfo);
            }
        }
        return this.user;
    }

    public List<Book> getListBooks() {
        return listBooks;
    }

    public void setListBooks(List<Book> listBooks) {
        this.listBooks = listBooks;
    }

    public EnumLanguages getSelectedLanguage() {
        return selectedLanguage;
    }

    public void setSelectedLanguage(EnumLanguages selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
    }

    public Book getSelectedBook() {
        return selectedBook;
    }

    public void setSelectedBook(Book selectedBook) {
        this.selectedBook = selectedBook;
    }

    public void setSelectedRole(EnumUserRole selectedRole) {
        this.selectedRole = selectedRole;
    }

    public EnumUserRole getSelectedRole() {
        return selectedRole;
    }

    public void setSelectedLibrary(EnumTeacherType selectedLibrary) {
        this.selectedLibrary = selectedLibrary;
    }

    public EnumTeacherType getSelectedLibrary() {
        return selectedLibrary;
    }

    public void setSelectedAudio(Audio selectedAudio) {
        this.selectedAudio = selectedAudio;
    }

    public Audio getSelectedAudio() {
        return selectedAudio;
    }

    public void setBooksAudioList(List<Audio> booksAudioList) {
        this.booksAudioList = booksAudioList;
    }

    public List<Audio> getBooksAudioList() {
        return booksAudioList;
    }
}
