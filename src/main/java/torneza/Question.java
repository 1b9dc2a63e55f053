/*
 * Reads one question record from a quiz stream in a fixed order. The text comes first, then a
 * picture chosen by QuizReader's picture index, then a count byte followed by that many answer
 * strings, each paired with its points.
 */
package torneza;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One question record: text, picture for this screen size, then the answers with their points.
 */
public final class Question {
    private QuizReader reader;
    String text;
    Image image;
    String[] answers;
    int[] points;

    public Question(QuizReader reader) {
        this.reader = reader;
    }

    public final void read(DataInputStream in) throws IOException {
        this.text = in.readUTF();
        this.image = this.reader.readImageAt(in, QuizReader.getPictureIndex());
        // Unsigned, so 0 to 255 answers; a zero count leaves both arrays empty.
        int count = in.readUnsignedByte();
        this.answers = new String[count];
        this.points = new int[count];
        for (int i = 0; i < count; i++) {
            this.answers[i] = in.readUTF();
            // readByte is signed, so one answer can carry from -128 to 127 points, negatives
            // included.
            this.points[i] = in.readByte();
        }
    }
}
