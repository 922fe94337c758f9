package se.galdevik.link;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.galdevik.link.model.note.NoteType;
import se.galdevik.link.util.ColorUtil;

/** The build's resources, as the app's own code reads them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void noteTypesAndLabelColoursResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Whiteboard", context.getString(NoteType.getType(19).getResourceId()));
        assertEquals(0xFFE53935, (int) new ColorUtil(context).getColors().get(0));
        assertEquals(8, new ColorUtil(context).getColors().size());
    }
}
