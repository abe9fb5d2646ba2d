package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void bootsThroughLoadingAndFirstRunQuestionsToTheMainMenu() throws Exception {
        // The try-with-resources closes the Phone even when a wait or assertion throws.
        try (Phone phone = new Phone()) {
            phone.runUntilState(48, 5000);
            phone.press(16);
            phone.runUntilState(49, 2000);
            phone.press(32);
            phone.runUntilState(50, 15000);
            assertEquals(50, phone.state());
        }
    }
}
