package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import com.ea.sdk.SDKMIDlet;

/** The services around the game: options, language, sound, help, about, more games, exit. */
public class AppServicesTest {
    /** From the main menu to entry n of the seven (0 continue ... 6 exit), chosen. */
    private static void openMenuEntry(Phone phone, int n) throws Exception {
        // At most seven steps, one full cycle, so the loop cannot run on; key 16 then chooses the
        // entry.
        for (int i = 0; i < 7 && (Integer) Phone.get(phone.host(), "mainMenuItem") != n; i++) {
            phone.press(8);
        }
        phone.press(16);
    }

    private static String label(Phone phone, int row) throws Exception {
        return ((ImageData[]) Phone.get(Phone.get(phone.host(), "commands"), "labels"))[row].toString();
    }

    private static String panelText(Phone phone) throws Exception {
        // Panel lines are trimmed and joined with single spaces, so the tests compare only a
        // prefix with the source text.
        return String.join(" ", (String[]) Phone.get(Phone.get(phone.host(), "helpPanel"), "lines"));
    }

    @Test
    public void optionTogglesRelabelVibrateAndComeBackAfterARestart() throws Exception {
        // Index 1 is switched twice and ends on; indexes 2 and 3 are switched once and end off.
        boolean[] expected = {true, true, false, false};
        try (Phone phone = new Phone(); MockedStatic<AppHost> host = Mockito.mockStatic(AppHost.class, Mockito.CALLS_REAL_METHODS)) {
            Display display = Mockito.mock(Display.class);
            // The display is mocked so the buzz can be checked; CALLS_REAL_METHODS keeps the other
            // AppHost statics real.
            host.when(AppHost::getDisplay).thenReturn(display);
            phone.toMainMenu();
            openMenuEntry(phone, 3);
            assertEquals(57, phone.state());
            phone.press(2);
            phone.press(16); // vibration off
            phone.press(16); // and on: a buzz
            Mockito.verify(display).vibrate(200);
            for (int row = 2; row <= 3; row++) {
                phone.press(2);
                phone.press(16);
            }
            assertArrayEquals(expected, (boolean[]) Phone.get(phone.host(), "toggles"));
            assertEquals(GameCanvas.getText(357).toString(), label(phone, 1));
            assertEquals(GameCanvas.getText(363).toString(), label(phone, 3));
            phone.press(64);
            assertEquals(50, phone.state());
        }
        // Phone(true) starts again with the record stores kept, so the toggles must come back from
        // storage.
        try (Phone phone = new Phone(true)) {
            phone.runUntilState(49, 5000);
            phone.press(32);
            phone.runUntilState(50, 15000);
            assertArrayEquals(expected, (boolean[]) Phone.get(phone.host(), "toggles"));
            openMenuEntry(phone, 3);
            assertEquals(GameCanvas.getText(362).toString(), label(phone, 2));
        }
    }

    @Test
    public void languageChoiceSwitchesTheTextsAndIsAskedAgainOnlyFromTheOptions() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMainMenu(); // first row: Deutsch
            assertEquals("Neues Spiel", GameCanvas.getText(231).toString());
            openMenuEntry(phone, 3);
            for (int row = 1; row <= 4; row++) {
                phone.press(2);
            }
            phone.press(16); // language: prompt 284
            // After the yes, state 48 shows the language menu; the second row switches the texts
            // to English.
            phone.press(32); // yes: 1018 resets the game and asks again
            assertEquals(48, phone.state());
            phone.press(2);
            phone.press(16);
            assertEquals(50, phone.state());
            assertEquals("New game", GameCanvas.getText(231).toString());
        }
        try (Phone phone = new Phone(true)) {
            // The saved choice skips state 48 and goes straight to 49.
            phone.runUntilState(49, 5000); // the saved choice: no language menu
            assertEquals("New game", GameCanvas.getText(231).toString());
        }
    }

    @Test
    public void soundOffAtTheFirstRunKeepsTheMenuSilentAndTheOptionStartsAndStopsTheMusic() throws Exception {
        try (Phone phone = new Phone()) {
            phone.runUntilState(48, 5000);
            phone.press(16);
            phone.runUntilState(49, 2000);
            phone.press(64); // no sound
            phone.runUntilState(50, 15000);
            assertFalse(((boolean[]) Phone.get(phone.host(), "toggles"))[0]);
            assertEquals(-1, Phone.get(phone.canvas, "currentMusic"));
            MenuController player = (MenuController) Phone.get(phone.canvas, "sound");
            byte[] music = (byte[]) Phone.get(player, "preloadedData");
            assertEquals(1291, Phone.get(player, "preloadedId"));
            // The music is preloaded even with sound off, and AudioSystem must read it as signed
            // PCM.
            assertEquals(AudioFormat.Encoding.PCM_SIGNED,
                    AudioSystem.getAudioInputStream(new ByteArrayInputStream(music)).getFormat().getEncoding());
            openMenuEntry(phone, 3);
            // Holding the player's lock keeps its worker from taking the request, so it can be read.
            synchronized (player) {
                phone.press(16);
                assertEquals(1291, Phone.get(player, "request"));
                assertEquals(-1, Phone.get(player, "requestLoops"));
                phone.press(16);
                assertEquals(-1, Phone.get(player, "request"));
            }
        }
    }

    @Test
    public void helpPagesStepBothWaysAndAboutShowsTheVersion() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMainMenu();
            openMenuEntry(phone, 4);
            assertEquals(55, phone.state());
            // Key 4 steps forward; two steps back from page 1 wrap round to the last page, 6.
            phone.press(4);
            assertEquals(1, Phone.get(phone.host(), "helpPage"));
            assertTrue(GameCanvas.getText(291).toString().startsWith(panelText(phone).substring(0, 20)));
            phone.press(8);
            phone.press(8);
            assertEquals(6, Phone.get(phone.host(), "helpPage"));
            assertTrue(GameCanvas.getText(296).toString().startsWith(panelText(phone).substring(0, 20)));
            phone.press(64);
            openMenuEntry(phone, 5);
            assertEquals(56, phone.state());
            assertTrue(panelText(phone).startsWith("Version 1.0.0"));
        }
    }

    @Test
    public void moreGamesOpensFromTheMenuAndClosesOnBackOrATap() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMainMenu();
            openMenuEntry(phone, 2);
            assertEquals(58, phone.state());
            assertTrue(ScreenHost.moreGames.isOpen());
            phone.press(64);
            assertEquals(50, phone.state());
            assertFalse(ScreenHost.moreGames.isOpen());
            // The selection stays on the more-games entry, so fire opens it again.
            phone.press(16);
            assertEquals(58, phone.state());
            // Any tap on that screen closes it.
            phone.tap(120, 100);
            assertEquals(50, phone.state());
            assertFalse(ScreenHost.moreGames.isOpen());
        }
    }

    @Test
    public void exitAsksFirstThenCallsTheSdkQuit() throws Exception {
        // SDKMIDlet is mocked so that the quit call is only recorded and the test run goes on.
        try (Phone phone = new Phone(); MockedStatic<SDKMIDlet> sdk = Mockito.mockStatic(SDKMIDlet.class)) {
            phone.toMainMenu();
            // Back on the main menu asks the same exit question as the exit entry.
            phone.press(64); // back: prompt 258
            phone.press(64); // no
            sdk.verify(SDKMIDlet::c, Mockito.never());
            openMenuEntry(phone, 6); // exit: prompt 258
            phone.press(32); // yes: 1005
            sdk.verify(SDKMIDlet::c);
        }
    }
}
