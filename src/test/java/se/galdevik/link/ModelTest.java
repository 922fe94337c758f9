/*
 * Checks the model values on their own, without the store. Label, Note and Stack are written to a
 * Parcel and read back; share flags are tested as bit masks; paper type codes are mapped to names;
 * the label palette and colour blending are checked; and the file helpers save, scale, name and
 * delete images. roundTrip and label are the shared helpers, and each test builds its own values.
 */
package se.galdevik.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static se.galdevik.link.model.share.ShareType.DROPBOX;
import static se.galdevik.link.model.share.ShareType.EVERNOTE;
import static se.galdevik.link.model.share.ShareType.MAIL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.galdevik.link.model.label.Label;
import se.galdevik.link.model.note.Note;
import se.galdevik.link.model.note.NoteType;
import se.galdevik.link.model.stack.Stack;
import se.galdevik.link.util.BitMapScaler;
import se.galdevik.link.util.ColorUtil;
import se.galdevik.link.util.FileUtil;

/** The model values the store rests on. */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Writes the value, rewinds to position 0 so the creator reads from the start, builds the
     * copy, and recycles the parcel.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    /**
     * A label with every field set, made anew on each call so that equality compares separate
     * objects.
     */
    private static Label label() {
        Label label = new Label();
        label.setId(7);
        label.setName("Work");
        label.setColor(0xFF43A047);
        label.setPosition(2);
        label.setDirty(true);
        label.setNoteCount(4);
        return label;
    }

    @Test
    public void noteStackAndLabelSurviveAParcel() {
        Label label = roundTrip(label(), Label.CREATOR);
        assertEquals(label(), label);
        // The note count is checked on its own, after equality.
        assertEquals(4, label.getNoteCount());

        Note note = new Note().setId(3);
        note.setName("Minutes");
        note.setImageFileName("/a.jpg");
        note.setLabel(label());
        note.setLocationString("Stockholm");
        note.setLocation(new Note.Location(18.07, 59.33, 12.5));
        note.setShared(5);
        note.setState(Note.STATE_IMAGE_DONE);
        note.setType(19);
        note.setStackIndex(2);
        note.setStackId(9);
        note.setPersist(true);
        Note read = roundTrip(note, Note.CREATOR);
        assertEquals(note, read);
        // Location reads back with latitude 59.33 and longitude 18.07, the reverse of the
        // constructor's first two arguments.
        assertEquals(Arrays.asList("Minutes", "/a.jpg", label(), "Stockholm", 59.33, 18.07, 12.5, 5, 3, 19, 2, 9L, true),
                Arrays.asList(read.getName(), read.getImageFileName(), read.getLabel(), read.getLocationString(),
                        read.getLocation().latitude, read.getLocation().longitude, read.getLocation().accuracy,
                        read.getShared(), read.getState(), read.getType(), read.getStackIndex(), read.getStackId(),
                        read.shouldPersist()));

        Stack stack = new Stack();
        stack.setId(9);
        stack.setName("Trip");
        stack.setImageFileName("/a.jpg");
        stack.setExpectedNoteCount(3);
        stack.setShared(2);
        stack.setLabel(label());
        Stack back = roundTrip(stack, Stack.CREATOR);
        assertEquals(stack, back);
        assertEquals(9, back.getId());
        assertEquals(2, back.getShared());

        Stack fresh = new Stack(); // no name and no label yet
        // A stack with null name and label survives the trip and equals its copy; giving one copy
        // a label makes them unequal in both directions, so equals copes with a null label on
        // either side.
        assertEquals(fresh, roundTrip(fresh, Stack.CREATOR));
        Stack labelled = roundTrip(fresh, Stack.CREATOR);
        labelled.setLabel(label());
        assertNotEquals(fresh, labelled);
        assertNotEquals(labelled, fresh);
    }

    @Test
    public void shareMasks() {
        // Share flags are bit masks: MAIL added twice leaves one MAIL bit, setShared replaces the
        // whole mask, and removing a bit that is not set changes nothing.
        Stack stack = new Stack();
        assertEquals(EnumSet.noneOf(ShareType.class), stack.getSharedSet());
        stack.addShared(DROPBOX);
        stack.addShared(MAIL);
        stack.addShared(MAIL);
        assertEquals(EnumSet.of(ShareType.MAIL, ShareType.DROPBOX), stack.getSharedSet());
        assertFalse(stack.isSharedTo(EVERNOTE));
        stack.setShared(EVERNOTE);
        assertEquals(EnumSet.of(ShareType.EVERNOTE), stack.getSharedSet());
        stack.removeShared(MAIL);
        assertEquals(EnumSet.of(ShareType.EVERNOTE), stack.getSharedSet());
        stack.removeShared(EVERNOTE);
        assertFalse(stack.isShared());

        Note note = new Note();
        assertFalse(note.isShared());
        note.addShared(EVERNOTE);
        // A mask of two bits answers true when either one is set.
        assertTrue(note.isSharedTo(EVERNOTE | MAIL));
        assertFalse(note.isSharedTo(MAIL));
    }

    @Test
    public void paperTypesHaveTheirNames() {
        Context context = RuntimeEnvironment.getApplication();
        // One name per type code 0 to 30; codes with no paper give Unknown, and so does 99, past
        // the table.
        String[] names = new String[31];
        for (int type = 0; type <= 30; type++) {
            names[type] = context.getString(NoteType.getType(type).getResourceId());
        }
        String unknown = "Unknown";
        assertArrayEquals(new String[] {unknown, "Notebook, phone grid", "Notebook, dots", "Notebook, isometric",
                "Notebook, lined", "Notebook, squared", "Notebook A5, lined", "Notebook A5, squared", "Notebook, lined",
                "Notebook, squared", "Notebook A5, lined", unknown, unknown, unknown, unknown, "Notebook A5, dots",
                unknown, unknown, unknown, "Whiteboard", unknown, unknown, unknown, unknown, unknown, unknown, unknown,
                "Whiteboard", unknown, unknown, "Notebook A5, squared"}, names);
        assertEquals(unknown, context.getString(NoteType.getType(99).getResourceId()));

        Note note = new Note();
        assertEquals(unknown, Note.getPaperTypeName(note));
        // getPaperTypeName gives this code a name of its own, outside the NoteType table above.
        note.setType(642675);
        assertEquals("Galdevik Link", Note.getPaperTypeName(note));
        note.setType(5); // the page engine is a plain stand-in: no paper for any code
        // Code 5 has a name in NoteType's table, but getPaperTypeName still gives Unknown for it.
        assertEquals(unknown, Note.getPaperTypeName(note));
    }

    @Test
    public void labelPaletteAndColourInterpolation() {
        // The label palette: eight colours, in this order.
        assertEquals(Arrays.asList(0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA,
                0xFF6D4C41, 0xFF757575), new ColorUtil(RuntimeEnvironment.getApplication()).getColors());

        // Blending is per channel, alpha included, and truncates: black to white at 0.5 is 127.5
        // per channel, giving 0x7F, not 0x80.
        assertEquals(0xFF7F7F7F, ColorUtil.getInterpolatedColor(0xFF000000, 0xFFFFFFFF, 0.5f));
        assertEquals(0x80FF0000, ColorUtil.getInterpolatedColor(0x80FF0000, 0x00000000, 0f));
        assertEquals(0x00000000, ColorUtil.getInterpolatedColor(0x80FF0000, 0x00000000, 1f));
        // Alpha 0x80 to 0 at 0.5 gives 0x40, red 0xFF to 0 gives 0x7F, green 0 to 0xFF gives 0x7F,
        // and blue stays 0.
        assertEquals(0x407F7F00, ColorUtil.getInterpolatedColor(0x80FF0000, 0x0000FF00, 0.5f));
    }

    @Test
    public void imagesAreSavedNamedAndDeleted() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // FileUtil.getPath is used as a folder prefix, so the name is appended straight to it.
        String jpeg = FileUtil.getPath(context) + "note.jpg";
        String png = FileUtil.getPath(context) + "note.png";

        assertTrue(FileUtil.saveJpeg(bitmap, 90, jpeg));
        assertTrue(FileUtil.savePng(bitmap, 100, png));
        assertEquals("image/jpeg", mimeType(jpeg));
        assertEquals("image/png", mimeType(png));
        // Saving into a folder that doesn't exist returns false rather than throwing.
        assertFalse(FileUtil.saveJpeg(bitmap, 90, context.getFilesDir() + "/no/such/dir/x.jpg"));

        // A wide image fits the box by its width.
        new BitMapScaler(Bitmap.createBitmap(800, 200, Bitmap.Config.ARGB_8888), 100, 100, jpeg)
                .executeOnExecutor(Runnable::run);
        // BitMapScaler ran on the calling thread through Runnable::run and wrote the thumb next to
        // jpeg; 800 by 200 fitted into a 100 by 100 box is scaled by 1/8, giving 100 by 25.
        Bitmap thumb = BitmapFactory.decodeFile(jpeg + ".thumb");
        assertEquals(List.of(100, 25), List.of(thumb.getWidth(), thumb.getHeight()));

        // Names are eight digits, a dash, six digits and the extension.
        assertTrue(FileUtil.getFileNameFromDate().matches("\\d{8}-\\d{6}\\.png"));
        assertTrue(FileUtil.getPdfFileNameFromDate().matches("\\d{8}-\\d{6}\\.pdf"));
        assertTrue(FileUtil.delete(jpeg));
        assertFalse(new File(jpeg).exists());
        // Deleting a file that is already gone returns false.
        assertFalse(FileUtil.delete(jpeg));
    }

    /**
     * Decodes the file into an Options to read its type; the width check confirms it holds the 4
     * by 3 bitmap.
     */
    private static String mimeType(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try (FileInputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        assertEquals(4, options.outWidth);
        return options.outMimeType;
    }
}
