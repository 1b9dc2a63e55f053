/*
 * Plays the bundled quiz end to end in the real MIDlet, started once per class, by pressing keys.
 * Tests read the forms' private fields to check titles, items, focus, scrolling and the result.
 * The helpers chain: nameForm opens a fresh menu and presses its first button, startQuiz types and
 * submits a name, and answer moves the focus to a chosen answer and presses it. Each helper
 * returns the screen that replaced the one before, so tests pass screens from step to step. One
 * test moves the quiz file away to reach the load error.
 */
package torneza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Button;
import unnamed.Label;
import unnamed.TextInputField;

public class GameTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static Object[] items(Displayable form) {
        return (Object[]) Phone.field(form, "items");
    }

    private static String text(Object label) {
        return (String) Phone.field(label, "text");
    }

    /** From a fresh main menu: "Начать тест", then the name form. */
    private static Displayable nameForm() {
        // A fresh menu has its focus on item 0, so the SELECT below presses "Начать тест".
        Displayable menu = Phone.menu();
        Phone.key(Phone.SELECT);
        return Phone.waitForNext(menu, 2000);
    }

    /** Types the keys as the name, submits it and returns the first question. */
    private static Displayable startQuiz(int... keys) {
        Displayable form = nameForm();
        for (int key : keys) {
            Phone.key(key);
        }
        // The first select takes the pending multi-tap letter, the second submits.
        Phone.key(Phone.SELECT);
        Phone.key(Phone.SELECT);
        return Phone.waitForNext(form, 2000);
    }

    /** Holds down until answer i (item i + 1) has the focus, presses it, returns the next screen. */
    private static Displayable answer(Displayable form, int i) {
        // DOWN stays pressed while the focus index is polled, so the focus keeps moving. Release
        // comes only once answer i is reached, so the focus stops there before SELECT.
        Phone.press(Phone.DOWN);
        Phone.waitUntil(() -> Integer.valueOf(i + 1).equals(Phone.field(form, "focusIndex")), 5000, "no focus on answer " + i);
        Phone.release(Phone.DOWN);
        Phone.key(Phone.SELECT);
        return Phone.waitForNext(form, 2000);
    }

    @Test
    public void nameIsTypedByMultiTapErasedAndSubmitted() {
        Displayable form = nameForm();
        assertEquals("Ваше имя:", Phone.field(form, "title"));
        Object[] items = items(form);
        assertEquals(1, items.length);
        TextInputField field = (TextInputField) items[0];
        assertTrue(field.isSelected());
        // Two taps of key 2 give Б. Pressing 3 commits it and leaves Д pending, and the 1400 ms
        // pause is long enough for Д to be committed too.
        Phone.key('2');
        Phone.key('2');
        Phone.key('3');
        assertEquals("Б", field.getText());
        Phone.pause(1400);
        assertEquals("БД", field.getText());
        // The right soft key erases the letter before the cursor.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("Б", field.getText());
        // A single select submits here, because no letter is pending after the erase.
        Phone.key(Phone.SELECT);
        Displayable question = Phone.waitForNext(form, 2000);
        assertEquals("Вопрос 1", Phone.field(question, "title"));
    }

    @Test
    public void questionsShowInOrderWithPictureHighlightAndScrolling() {
        // One tap of key 2 makes А the name.
        Displayable form = startQuiz('2');
        Object[] items = items(form);
        assertEquals("Какая планета ближе всех к Солнцу?", text(items[0]));
        assertEquals(4, items.length);
        assertEquals("Меркурий", Phone.field(items[1], "label"));
        // Answers are built as checkbox buttons, which the extra true argument in showQuestion
        // sets.
        assertEquals(Boolean.TRUE, Phone.field(items[1], "hasCheckbox"));

        form = answer(form, 0);
        assertEquals("Вопрос 2", Phone.field(form, "title"));
        // the small picture of the two, for the 176-pixel screen
        assertEquals(48, ((Image) Phone.field(items(form)[0], "image")).getWidth());

        // The third question wraps into six lines, and only the two lines of the sum are
        // highlighted.
        form = answer(form, 1);
        Object block = Phone.field(items(form)[0], "textBlock");
        String[] lines = (String[]) Phone.field(block, "lines");
        assertArrayEquals(new String[] { "Прочтите вопрос", "внимательно.", "Сколько будет", "2 + 2?",
                "Выберите один", "ответ." }, lines);
        assertTrue(Arrays.equals(new boolean[] { false, false, true, true, false, false },
                (boolean[]) Phone.field(block, "highlighted")));

        form = answer(form, 0);
        // Three answers in, the title counts 4, since showQuestion numbers each question it reads.
        assertEquals("Вопрос 4", Phone.field(form, "title"));
        assertEquals(Boolean.TRUE, Phone.field(form, "scrollable"));
        // Holding down scrolls the question before the focus leaves it.
        Phone.press(Phone.DOWN);
        Displayable last = form;
        // scrollPos turns negative as the content moves up, while focusIndex stays on the question
        // label.
        Phone.waitUntil(() -> (Integer) Phone.field(last, "scrollPos") < 0, 500, "no scrolling");
        assertEquals(0, Phone.field(form, "focusIndex"));
        Phone.release(Phone.DOWN);

        // 1 + 1 + 0 + 1 points
        form = answer(form, 0);
        assertEquals("Неплохо! Вы ответили правильно на большую часть вопросов.", text(items(form)[0]));
    }

    @Test
    public void resultShowsTheSectionOfTheScoreUnderTheNameAndMenuKeyGoesBack() {
        // Three taps of key 2 make В the name, and it must come back as the result page's title.
        Displayable form = startQuiz('2', '2', '2');
        // Answer positions whose points, per the expected text, reach the top section.
        int[] right = { 0, 1, 1, 0 };
        for (int i = 0; i < right.length; i++) {
            form = answer(form, right[i]);
        }
        assertEquals("В", Phone.field(form, "title"));
        Object label = items(form)[0];
        assertEquals("Отлично! Все ответы верны.", text(label));
        assertEquals(40, ((Image) Phone.field(label, "image")).getWidth());
        assertNotNull(Phone.field(form, "overlay"));

        // The left soft key sends MENU, which builds a new main menu.
        Phone.key(Phone.SOFT_LEFT);
        Displayable menu = Phone.waitForNext(form, 2000);
        assertEquals("Начать тест", Phone.field(items(menu)[0], "label"));
        Phone.key(Phone.SELECT);
        assertTrue(items(Phone.waitForNext(menu, 2000))[0] instanceof TextInputField);
    }

    @Test
    public void aMissingQuizShowsItsMessageWithTheMenuKey() throws Exception {
        // Moving the quiz out of the class path makes QuizReader fail. The finally puts it back
        // even if startQuiz throws, so later tests still find it.
        File quiz = new File(GameTest.class.getResource("/test.gtf").toURI());
        File away = new File(quiz.getPath() + ".away");
        assertTrue(quiz.renameTo(away));
        Displayable form;
        try {
            form = startQuiz('2');
        } finally {
            assertTrue(away.renameTo(quiz));
        }
        // showPage is called with a null title; the message is the loader's exception text.
        assertNull(Phone.field(form, "title"));
        assertEquals("Source jar entry not found", text(items(form)[0]));
        // SELECT fires the left soft key as well, so it leads back to the menu.
        Phone.key(Phone.SELECT);
        assertTrue(items(Phone.waitForNext(form, 2000))[0] instanceof Button);
    }

    @Test
    public void quizReaderRefusesOtherFilesAndReadsOnlyForward() throws IOException {
        // A resource that is not a quiz file is refused when the reader is made.
        try {
            new QuizReader("/keyboard.conf");
            fail();
        } catch (IOException e) {
            assertEquals("Это не похоже на GTF файл", e.getMessage());
        }
        QuizReader reader = new QuizReader("/test.gtf");
        // Asking for question 1 first skips question 0; going back to 0 then throws
        // IllegalStateException, because the reader moves only forward.
        assertEquals("Какого цвета этот квадрат?", reader.getQuestion(1).text);
        try {
            reader.getQuestion(0);
            fail();
        } catch (IllegalStateException e) {
        }
        // The sections follow the questions, and reading them leaves nothing to read as question
        // 4.
        Result[] sections = reader.readSections();
        assertEquals(3, sections.length);
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 4 }, new int[] { sections[0].min, sections[0].max,
                sections[1].min, sections[1].max, sections[2].min, sections[2].max });
        try {
            reader.getQuestion(4);
            fail();
        } catch (IOException e) {
        }
    }
}
