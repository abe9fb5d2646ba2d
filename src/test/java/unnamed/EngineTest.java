package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.TreeSet;

import org.junit.Test;

/** Texts, panels and settings.dat, through the program as it boots and runs. */
public class EngineTest {

    @Test
    public void templatesFillNumberedPlaceholdersWithNamesAndAmounts() throws Exception {
        try (Phone phone = new Phone()) {
            // State 48 is reached with English loaded. Every expected text below depends on that.
            phone.runUntilState(48, 5000); // English is the boot language
            ScreenHost host = phone.host();
            ImageData template = GameCanvas.getText(153);
            // The template uses only %0 to %2, so the null fourth entry is never read.
            ImageData[] args = { GameCanvas.getText(110), host.formatMoney(1400000), GameCanvas.getText(114), null };
            assertEquals("Blue pays $1.4M rent to Red.", template.format(args).toString());
            // Formatting must leave the template itself unchanged.
            assertEquals("%0 pays %1 rent to %2.", template.toString());
            assertEquals(" wins the game!", GameCanvas.getText(152).format(new ImageData[0]).toString());
            // 140000 shows as $140K and 3780000 as $3.78M. Zero shows as $0, and the minus sign
            // follows the dollar sign.
            assertEquals("$140K $3.78M $0 $-2M $15M", host.formatMoney(140000).append(' ').append(host.formatMoney(3780000))
                    .append(' ').append(host.formatMoney(0)).append(' ').append(host.formatMoney(-2000000))
                    .append(' ').append(host.formatMoney(15000000)).toString());
            assertEquals("x-1250 of 7", new ImageData(1).append('x').append(-1250).append(" of ").append(7).toString());
        }
    }

    @Test
    public void languageMenuShowsBothNamesAndTheChoiceSwitchesEveryText() throws Exception {
        try (Phone phone = new Phone()) {
            phone.runUntilState(48, 5000);
            // MenuPanel reaches the language names (ids -1, -2) through the exception of a negative id.
            assertThrows(RuntimeException.class, () -> TextTable.get(-1, new ImageData()));
            // The language menu lists each language under its own name, Deutsch first.
            MenuPanel menu = (MenuPanel) Phone.get(phone.host(), "commands");
            ImageData[] rows = (ImageData[]) Phone.get(menu, "labels");
            assertEquals("Deutsch", rows[0].toString());
            assertEquals("English", rows[1].toString());
            // Asked to show while it is still sliding shut, the menu turns and slides back open.
            phone.run(400);
            menu.setVisible(false);
            phone.run(40);
            menu.setVisible(true);
            assertFalse(menu.isClosing());
            phone.run(200);
            assertTrue(menu.isVisible());
            assertEquals("Turn the sound on?", GameCanvas.getText(188).toString());
            // Fire on the first row picks Deutsch. From then on every text, softkeys included,
            // comes from the German table.
            phone.press(16);
            phone.runUntilState(49, 2000);
            assertEquals("Ton einschalten?", GameCanvas.getText(188).toString());
            assertEquals("Ja", Phone.get(phone.host(), "leftSoftkeyText").toString());

            // Both tables must define text for the same ids from 0 to 369. The loop leaves the
            // table on index 1.
            TreeSet<Integer>[] present = new TreeSet[2];
            for (int language = 0; language < 2; language++) {
                TextTable.setIndex(language);
                present[language] = new TreeSet<>();
                for (int id = 0; id <= 369; id++) {
                    if (TextTable.get(id, null).length() > 0) {
                        present[language].add(id);
                    }
                }
            }
            assertEquals(present[1], present[0]);
            // This guards against the equality passing with two nearly empty tables.
            assertTrue(present[0].size() > 330);
        }
    }

    @Test
    public void helpPageWrapsToThePanelAndScrollsLineByLine() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMainMenu();
            for (int i = 0; i < 3; i++) {
                phone.press(4); // new game -> exit -> about -> help
            }
            phone.press(16);
            assertEquals(55, phone.state());
            Panel panel = (Panel) Phone.get(phone.host(), "helpPanel");
            String[] lines = (String[]) Phone.get(panel, "lines");
            String text = GameCanvas.getText(290).toString();
            FrameSkin font = phone.canvas.getFont(0);
            for (String line : lines) {
                // Every wrapped line must fit the panel width in font 0.
                assertTrue(line, font.stringWidth(line) <= panel.getLayout().width);
            }
            // Nothing is lost, and '|' starts a new line.
            assertEquals(text.replace('|', ' '), String.join(" ", lines));
            // The second paragraph must begin a line of its own.
            String second = text.split("\\|")[1];
            assertTrue(java.util.Arrays.stream(lines).anyMatch(l -> !l.isEmpty() && second.startsWith(l)));

            assertFalse(panel.isAtEnd());
            int steps = 0;
            // Each down key scrolls by exactly one line until the last line shows.
            while (!panel.isAtEnd()) {
                phone.press(2);
                assertEquals(++steps, Phone.get(panel, "firstLine"));
            }
            // At the end, a further down key does not scroll.
            phone.press(2);
            assertEquals(steps, Phone.get(panel, "firstLine"));
            phone.press(1);
            assertEquals(steps - 1, Phone.get(panel, "firstLine"));
            phone.press(4); // next page starts at its top
            assertEquals(0, Phone.get(panel, "firstLine"));
            assertEquals(GameCanvas.getText(291).toString().replace('|', ' '),
                    String.join(" ", (String[]) Phone.get(panel, "lines")));
        }
    }

    @Test
    public void settingsWithAWrongMagicOrVersionFallBackToTheDefaults() throws Exception {
        // The first head is valid. The second has a wrong magic and the third a wrong version.
        int[][] heads = { { 21074, 6 }, { 21075, 6 }, { 21074, 5 } };
        for (int[] head : heads) {
            try (Phone phone = new Phone()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The layout is: int magic, int version, four booleans, int language.
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(head[0]);
                out.writeInt(head[1]);
                for (int i = 0; i < 4; i++) {
                    out.writeBoolean(false);
                }
                out.writeInt(1);
                assertEquals(1, MathUtil.writeFile("settings.dat", bytes.toByteArray()));
            }
            // The true argument keeps the record stores written above, so this boot reads the
            // file.
            try (Phone phone = new Phone(true)) {
                phone.run(400);
                boolean valid = head[0] == 21074 && head[1] == 6;
                boolean[] toggles = (boolean[]) Phone.get(phone.host(), "toggles");
                // A valid file gives its own values: all toggles false and language 1. Otherwise
                // the defaults apply: toggles true and language -1.
                assertArrayEquals(new boolean[] { !valid, !valid, !valid, !valid }, toggles);
                assertEquals(valid ? 1 : -1, Phone.get(phone.host(), "language"));
            }
        }
    }
}
