package torneza;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import unnamed.GameUtil;

public final class QuizReader {

    private DataInputStream input;

    private int questionCount;

    private int sectionCount;

    private static byte[] magic = {
            'G',
            'T',
            'F'
    };

    private byte[] buffer;

    private int[] questionIds;

    private int[] questionSizes;

    private int position = 0;

    public final Image readImageAt(DataInputStream paramDataInputStream, int paramInt) {
        try {
            int i = -1;
            if ((i = paramDataInputStream.readUnsignedByte()) == 0) return null;
            System.out.println("Images count = " + i);
            for (int j = 0; j < i; j++) {
                int k = paramDataInputStream.readInt();
                System.out.println("Image size = " + k);
                // Only the image at paramInt is loaded into buffer. Every other image with a
                // positive size is skipped by its stored length.
                if (k > 0) if (j == paramInt) for (int m = 0; m < k; m += paramDataInputStream.read(buffer, m, k - m))
                    ;
                else skipBytes(paramDataInputStream, k);
            }
            return Image.createImage(new ByteArrayInputStream(buffer));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final Image readImage(DataInputStream paramDataInputStream) {
        try {
            int i = -1;
            if ((i = paramDataInputStream.readInt()) <= 0) return null;
            // read may return fewer bytes than asked, so this loops until all i bytes are in
            // buffer.
            for (int j = 0; j < i; j += paramDataInputStream.read(buffer, j, i - j))
                ;
            return Image.createImage(new ByteArrayInputStream(buffer));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public QuizReader(String paramString) throws IOException {
        InputStream is = getClass().getResourceAsStream(paramString);
        if (is == null) throw new IOException("Source jar entry not found");
        input = new DataInputStream(is);
        readHeader(input);
    }

    private void readHeader(DataInputStream paramDataInputStream) throws IOException {
        int i;
        for (i = 0; i < magic.length; i++)
            if (paramDataInputStream.read() != magic[i]) throw new IOException("\u042d\u0442\u043e \u043d\u0435 \u043f\u043e\u0445\u043e\u0436\u0435 \u043d\u0430 GTF \u0444\u0430\u0439\u043b");
        paramDataInputStream.readInt();
        paramDataInputStream.readInt();
        paramDataInputStream.readUTF();
        paramDataInputStream.readUTF();
        paramDataInputStream.readUTF();
        paramDataInputStream.readUTF();
        // This single buffer, sized by the header, holds every image that is read later.
        buffer = new byte[paramDataInputStream.readInt()];
        // The header image is read only to move past it.
        readImage(paramDataInputStream);
        if ((i = paramDataInputStream.readInt()) > 0) paramDataInputStream.skipBytes(i);
        // An index of (id, size) pairs follows. The sizes let later reads skip whole questions.
        questionCount = paramDataInputStream.readShort();
        System.out.println("Test loading, questions count = " + questionCount);
        questionIds = new int[questionCount];
        questionSizes = new int[questionCount];
        for (i = 0; i < questionCount; i++) {
            questionIds[i] = paramDataInputStream.readInt();
            questionSizes[i] = paramDataInputStream.readInt();
        }
        paramDataInputStream.readInt();
    }

    private static void skipBytes(InputStream paramInputStream, int paramInt) throws IOException {
        // skip may skip fewer bytes than asked, so this repeats until the count reaches zero.
        for (; paramInt > 0; paramInt = (int) (paramInt - paramInputStream.skip(paramInt)))
            ;
    }

    /**
     * The stream only moves forward, so indices must not decrease and each question can be read
     * once. From position 2, asking for 5 skips the sizes at 2, 3 and 4, reads question 5 and
     * leaves position at 6.
     */
    public final Question getQuestion(int paramInt) throws IOException {
        if (paramInt >= position) {
            while ((position < questionCount) && (position < paramInt))
                skipBytes(input, questionSizes[(position++)]);
            if (position >= questionCount) throw new IOException("Bad question index: end of questions");
            Question localQuestion = new Question(this);
            localQuestion.read(input);
            position += 1;
            return localQuestion;
        }
        throw new IllegalStateException("Bad question index: try reset()");
    }

    public static int getLicenseLevel() {
        // Returns 1 only when the font size is 21 or more, so picture 1 is for size 30.
        return (GameUtil.getFontSize() > 20 ? 1 : 0);
    }

    /**
     * This skips any unread questions and then closes the stream, so no more questions can be read
     * afterwards.
     */
    public final Result[] readSections() throws IOException {
        for (; position < questionCount; position += 1) skipBytes(input, questionSizes[position]);
        sectionCount = input.readShort();
        Result[] arrayOfResult = new Result[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            Result localResult = new Result(this);
            localResult.read(input);
            arrayOfResult[i] = localResult;
        }
        input.close();
        return arrayOfResult;
    }

    public final void close() {
        try {
            input.close();
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
