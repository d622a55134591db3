/*
 * Checks ObjectDatabase's save rules on the app's shared database. saveObject inserts a new code
 * and returns true, returns false when the stored value is already equal, and returns true when it
 * updates the value. insertObject on an existing code leaves the row alone.
 */
package com.garrivia.lune.Libraries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ObjectDatabaseTest {

    @Test
    public void saveInsertsThenUpdatesOnlyAChangedValue() {
        ObjectDatabase db = ObjectDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The database is a process-wide singleton, so the key is new for this run.
        String code = "test-" + System.nanoTime();
        // The code starts absent, so the first save has to take the insert path.
        assertNull(db.getObject(code));

        assertTrue(db.saveObject(code, "[1]"));
        assertEquals("[1]", db.getObject(code));
        // An unchanged value writes nothing, so the result is false.
        assertFalse("the same value again is no change", db.saveObject(code, "[1]"));
        assertTrue(db.saveObject(code, "[2]"));
        assertEquals("[2]", db.getObject(code));

        // A second insert under the same code is refused and the stored value stays.
        db.insertObject(code, "[3]");
        assertEquals("[2]", db.getObject(code));
    }
}
