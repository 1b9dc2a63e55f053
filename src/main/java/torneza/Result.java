package torneza;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One result section: the inclusive range of total points it covers, its text and picture.
 */
public final class Result {
    private QuizReader reader;
    int min;
    int max;
    String text;
    Image image;

    public Result(QuizReader reader) {
        this.reader = reader;
    }

    public final void read(DataInputStream in) throws IOException {
        this.min = in.readShort();
        this.max = in.readShort();
        this.text = in.readUTF();
        this.image = this.reader.readImageAt(in, QuizReader.getPictureIndex());
    }
}
