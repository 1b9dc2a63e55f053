/*
 * Parses a quiz resource in one forward pass: a three-byte magic check, header fields, the size of
 * a shared image buffer, one image, a table of question ids and byte lengths, then question
 * records followed by result sections. Everything reads from one stream, so the order of calls
 * matters. The constructor consumes the header. getQuestion must then be called with
 * non-decreasing indices. readSections comes last and closes the stream.
 */
package torneza;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.GameUtil;

public final class QuizReader {

    /**
     * The single stream that every read advances; nothing here rewinds it.
     */
    private DataInputStream input;

    private int questionCount;

    private int sectionCount;

    private static byte[] magic = {
            'G',
            'T',
            'F'
    };

    /**
     * Sized once from a header value and reused by every image decode, so the image bytes always
     * land in this array.
     */
    private byte[] buffer;

    private int[] questionIds;

    private int[] questionSizes;

    /**
     * Index of the next question record not yet consumed from input.
     */
    private int position = 0;

    /**
     * Reads a count byte, then count size-prefixed images, keeping only the one at index. A zero
     * count returns null. For example, with count 2 and index 1, image 0 is skipped by its size
     * and image 1 is read into buffer.
     */
    public final Image readImageAt(DataInputStream in, int index) {
        try {
            int count;
            if ((count = in.readUnsignedByte()) == 0) return null;
            System.out.println("Images count = " + count);
            for (int j = 0; j < count; j++) {
                int size = in.readInt();
                System.out.println("Image size = " + size);
                // Only the image at index is loaded into buffer. Every other image with a
                // positive size is skipped by its stored length.
                if (size > 0) if (j == index) for (int done = 0; done < size; done += in.read(buffer, done, size - done))
                    ;
                else skipBytes(in, size);
            }
            return Image.createImage(new ByteArrayInputStream(buffer));
        } catch (Throwable thrown) {
            // Rethrows the caught throwable unchanged, so checked stream errors leave a method
            // that declares none.
            throw sneakyThrow(thrown);
        }
    }

    public final Image readImage(DataInputStream in) {
        try {
            int size;
            if ((size = in.readInt()) <= 0) return null;
            // read may return fewer bytes than asked, so this loops until all size bytes are in
            // buffer.
            for (int done = 0; done < size; done += in.read(buffer, done, size - done))
                ;
            return Image.createImage(new ByteArrayInputStream(buffer));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public QuizReader(String path) throws IOException {
        InputStream is = getClass().getResourceAsStream(path);
        if (is == null) throw new IOException("Source jar entry not found");
        input = new DataInputStream(is);
        readHeader(input);
    }

    private void readHeader(DataInputStream in) throws IOException {
        int i;
        for (i = 0; i < magic.length; i++)
            if (in.read() != magic[i]) throw new IOException("\u042d\u0442\u043e \u043d\u0435 \u043f\u043e\u0445\u043e\u0436\u0435 \u043d\u0430 GTF \u0444\u0430\u0439\u043b");
        in.readInt();
        in.readInt();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readUTF();
        // The buffer must exist before readImage on the next line, which fills it.
        buffer = new byte[in.readInt()];
        readImage(in);
        // Skips a block whose length is the int just read; a zero or negative length skips
        // nothing.
        if ((i = in.readInt()) > 0) in.skipBytes(i);
        questionCount = in.readShort();
        System.out.println("Test loading, questions count = " + questionCount);
        questionIds = new int[questionCount];
        questionSizes = new int[questionCount];
        for (i = 0; i < questionCount; i++) {
            questionIds[i] = in.readInt();
            questionSizes[i] = in.readInt();
        }
        in.readInt();
    }

    /**
     * skip may move fewer bytes than asked, so this loops until count reaches zero.
     */
    private static void skipBytes(InputStream in, int count) throws IOException {
        for (; count > 0; count = (int) (count - in.skip(count)))
            ;
    }

    /**
     * Skips earlier records by their stored sizes, then parses one record. For example, from
     * position 0, index 3 skips sizes 0 to 2, reads question 3 and leaves position at 4. An index
     * below position throws IllegalStateException, and an index at or past questionCount throws
     * IOException.
     */
    public final Question getQuestion(int index) throws IOException {
        if (index >= position) {
            while ((position < questionCount) && (position < index))
                skipBytes(input, questionSizes[(position++)]);
            if (position >= questionCount) throw new IOException("Bad question index: end of questions");
            Question question = new Question(this);
            question.read(input);
            position += 1;
            return question;
        }
        throw new IllegalStateException("Bad question index: try reset()");
    }

    public static int getPictureIndex() {
        // Returns 1 only when the font size is 21 or more, so picture 1 is for size 30.
        return (GameUtil.getFontSize() > 20 ? 1 : 0);
    }

    public final Result[] readSections() throws IOException {
        // Sections follow all question records, so any still unread are skipped first.
        for (; position < questionCount; position += 1) skipBytes(input, questionSizes[position]);
        sectionCount = input.readShort();
        Result[] results = new Result[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            Result result = new Result(this);
            result.read(input);
            results[i] = result;
        }
        // The stream is closed here, so no question can be read after the sections.
        input.close();
        return results;
    }

    /**
     * Any error while closing is printed and not rethrown.
     */
    public final void close() {
        try {
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
