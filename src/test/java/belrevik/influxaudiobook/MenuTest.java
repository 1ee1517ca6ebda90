/*
 * Checks the side menu. The rows depend on the user's role, a language row opens that language's
 * books, and Sair asks for confirmation before logging off. rows() skips adapter position 0, the
 * header, so row i of rows() is adapter position i + 1, which is the value click takes. After
 * logoff, the active login keys are cleared while copies keyed by the user id remain.
 */
package belrevik.influxaudiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import belrevik.influxaudiobook.activity.LoginActivity;
import belrevik.influxaudiobook.fragment.Books;
import belrevik.influxaudiobook.model.InfluxAudioBookMenuItem;

public class MenuTest extends AppTestCase {

    @Test
    public void studentMenuShowsTheUserAndOpensTheBooksOfALanguage() throws Exception {
        Activity main = startLoggedIn("aluno@example.com");
        assertEquals("Ana Aluna", ((TextView) main.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("inFlux Centro", ((TextView) main.findViewById(R.id.txtFranchise)).getText().toString());
        // Positions 1 to 5 hold these rows; position 4 is the Áudios row under Espanhol.
        assertEquals(List.of("Inglês", "Áudios", "Espanhol", "Áudios", "Sair"), rows());

        // Position 4 opens the Spanish audios, listing the Spanish book.
        click(4);
        host.runUntil(() -> content() instanceof Books, 2000);
        assertEquals(List.of("Libro de Español 1"), shownBooks());
    }

    @Test
    public void teacherMenuOpensALanguageAndLibrary() throws Exception {
        startLoggedIn("professor@example.com");
        assertEquals(List.of("Inglês", "Áudios do aluno", "Áudios do professor", "Áudios de testes",
                "Espanhol", "Áudios do aluno", "Áudios do professor", "Áudios de testes", "Sair"), rows());

        // Position 8 is "Áudios de testes" under Espanhol, so the Spanish tests book is shown.
        click(8);
        host.runUntil(() -> content() instanceof Books, 2000);
        assertEquals(List.of("Pruebas de Español"), shownBooks());
    }

    @Test
    public void sairAsksThenLogsOffKeepingThePerUserCopies() throws Exception {
        startLoggedIn("aluno@example.com");
        // Position 5 is Sair; declining the confirmation keeps the user logged in.
        click(5);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertTrue(preferences().getValue("LOGIN_LOGGED", Boolean.class));

        click(5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, host.runUntilOn(LoginActivity.class, 2000).getClass());
        // The active response and password are gone after logoff.
        assertFalse(preferences().getValue("LOGIN_LOGGED", Boolean.class));
        assertNull(preferences().getValue("LOGIN_RESPONSE", String.class));
        assertNull(preferences().getValue("LOGIN_USER_PASSWORD", String.class));
        // Copies suffixed with U-ALUNO remain, and both the email and IFX-1001 map to that id.
        assertTrue(preferences().getValue("LOGIN_LOGGEDU-ALUNO", Boolean.class));
        assertEquals("senha123", preferences().getValue("LOGIN_USER_PASSWORDU-ALUNO", String.class));
        assertTrue(preferences().getValue("LOGIN_RESPONSEU-ALUNO", String.class).contains("Ana Aluna"));
        assertEquals("U-ALUNO", preferences().getValue("aluno@example.com", String.class));
        assertEquals("U-ALUNO", preferences().getValue("IFX-1001", String.class));
    }

    private ExpandableListView menu() {
        return host.current().findViewById(R.id.menu_listView);
    }

    /** The titles of the menu's rows, below its header. */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Starts at 1 because getCount includes the header row.
        for (int i = 1; i < menu().getAdapter().getCount(); i++) {
            titles.add(((InfluxAudioBookMenuItem) menu().getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private void click(int position) throws InterruptedException {
        // performItemClick needs a row view, so the adapter builds one; 500 ms lets the click take
        // effect.
        menu().performItemClick(menu().getAdapter().getView(position, null, menu()), position, menu().getAdapter().getItemId(position));
        host.run(500);
    }
}
