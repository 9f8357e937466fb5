/*
 * Reads target/R.txt, the symbol list written by aapt, and compares each int entry in it with the
 * field of the same type and name in R's nested classes, using reflection.
 */
package com.dordavo.dordavo78;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The hand-written R.java must carry the number aapt gave each resource it defined. */
public class ResourceIdsTest {

    @Test
    public void everyDefinedResourceHasTheNumberOfRJava() throws Exception {
        Map<String, Integer> aapt = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("target/R.txt"), StandardCharsets.UTF_8)) {
            String[] parts = line.split(" ");
            // Only lines whose first word is "int" are kept, under a type/name key; for example
            // "int id toolbar 0x7f0a0001" becomes "id/toolbar". Integer.decode understands the 0x
            // prefix. Other lines, such as int[] styleable entries, are skipped.
            if (parts[0].equals("int")) aapt.put(parts[1] + "/" + parts[2], Integer.decode(parts[3]));
        }
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                Integer defined = aapt.get(type.getSimpleName() + "/" + field.getName());
                // Fields that aapt did not define are skipped, not failed.
                if (defined == null) continue;
                assertEquals(type.getSimpleName() + "." + field.getName(), (int) defined, field.getInt(null));
                checked++;
            }
        }
        // Stops the test from passing with nothing checked when R.txt is empty or no name matches.
        assertTrue("no resource of R.java was defined", checked > 0);
    }
}
