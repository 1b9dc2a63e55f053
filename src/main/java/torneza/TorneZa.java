/*
 * Runs the quiz as a chain of forms whose buttons and soft keys all send their ids back to
 * handleCommand. START opens the name field and NAME opens the quiz file. Each answer adds its
 * points and shows the next question, and running past the last question picks the result section.
 * reader, question, questionIndex and score are shared by handleCommand, showQuestion and
 * showResult, so reader must exist before showQuestion runs. Load errors and the result both end
 * on a page whose soft key returns to the main menu.
 */
package torneza;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.Button;
import unnamed.Form;
import unnamed.FormItem;
import unnamed.GameUtil;
import unnamed.Label;
import unnamed.SoftKey;
import unnamed.TextInputField;

/**
 * The game's screens: main menu, name, the questions of the bundled quiz in order, and the result.
 */
public final class TorneZa implements CommandHandler {
    // 1 is TextInputField's fixed submit code; answer i of a question sends ANSWER + i.
    private static final int NAME = 1;
    private static final int START = 2;
    private static final int EXIT = 3;
    private static final int MENU = 4;
    /**
     * Must stay above every other id, because handleCommand treats any id from 10 upward as an
     * answer position.
     */
    private static final int ANSWER = 10;

    private TextInputField nameField;
    private String name;
    private QuizReader reader;
    private Question question;
    private int questionIndex;
    private int score;

    public final void showMainMenu() {
        new Form(new FormItem[] { new Button("Начать тест", null, this, START, true, Button.ALIGN_CENTER),
                                  new Button("Выход", null, this, EXIT, true, Button.ALIGN_CENTER) },
                 null, null, null).show();
    }

    public final void handleCommand(int id) {
        if (id == START) {
            // The field is the form's only item, so it has the focus at once.
            this.nameField = new TextInputField("", this, 0, null, 0, 0);
            new Form(new FormItem[] { this.nameField }, "Ваше имя:", null, null).show();
        }
        else if (id == NAME) {
            this.name = this.nameField.getText();
            try {
                // A new reader on each submit, so a second run reads the file from its start; if
                // loading fails, the exception message is shown on an untitled page.
                this.reader = new QuizReader("/test.gtf");
            } catch (IOException e) {
                showPage(null, e.getMessage(), null);
                return;
            }
            // Reset before the first question so a replay from the menu starts from question 0
            // with no points.
            this.questionIndex = 0;
            this.score = 0;
            showQuestion();
        }
        else if (id == EXIT) {
            GameUtil.getMidlet().notifyDestroyed();
        }
        else if (id == MENU) {
            showMainMenu();
        }
        else if (id >= ANSWER) {
            // id - ANSWER is the answer's position in the question shown now; for example id 11
            // adds points[1].
            this.score += this.question.points[id - ANSWER];
            showQuestion();
        }
    }

    private void showQuestion() {
        try {
            // The reader only moves forward, so questionIndex must name the next unread record.
            this.question = this.reader.getQuestion(this.questionIndex);
        } catch (IOException e) {
            // getQuestion throws past the last question.
            showResult();
            return;
        }
        // Incremented only after a successful read, so it doubles as the 1-based title number:
        // reading index 0 gives "Вопрос 1" and leaves 1 for the next call.
        this.questionIndex++;
        String[] answers = this.question.answers;
        // Item 0 is the question label, so answer i sits at item i + 1 and the array is one longer
        // than the answers.
        FormItem[] items = new FormItem[answers.length + 1];
        items[0] = new Label(this.question.text, this.question.image);
        for (int i = 0; i < answers.length; i++) {
            items[i + 1] = new Button(answers[i], null, this, ANSWER + i, true, Button.ALIGN_CENTER, true, "white_btn");
        }
        new Form(items, "Вопрос " + this.questionIndex, null, null).show();
    }

    private void showResult() {
        Result[] sections;
        try {
            sections = this.reader.readSections();
        } catch (IOException e) {
            showPage(null, e.getMessage(), null);
            return;
        }
        String text = "";
        Image image = null;
        // There is no break, so with overlapping ranges the last match wins. A score outside every
        // range leaves empty text and no picture. With sections 0–1, 2–3 and 4–4, a score of 3
        // picks the second.
        for (int i = 0; i < sections.length; i++) {
            if (this.score >= sections[i].min && this.score <= sections[i].max) {
                text = sections[i].text;
                image = sections[i].image;
            }
        }
        // The name typed at the start becomes the title of the result page.
        showPage(this.name, text, image);
    }

    /**
     * A text page whose "Меню" soft key goes back to the main menu.
     */
    private void showPage(String title, String text, Image image) {
        new Form(new FormItem[] { new Label(text, image) }, title, null,
                 new SoftKey("Меню", MENU, null, 0, this, GameUtil.getSmallFont(), null)).show();
    }
}
