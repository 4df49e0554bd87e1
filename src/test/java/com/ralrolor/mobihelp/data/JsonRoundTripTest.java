/*
 * Round-trips one annotated message class through RequestHelper's JSON writer and reader, then
 * reads the same text with JsonStreamParser. Reading's getter and setter annotations give the JSON
 * keys. Its JsonClass name is put into JsonClassRegistry.classesByName before getObject maps the
 * text back to a class. The fields cover a float, a boxed Long, a short array and a char array,
 * and each must return with the value it was written with.
 */
package com.ralrolor.mobihelp.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ralrolor.mobihelp.data.json.JsonGetter;
import com.ralrolor.mobihelp.data.json.JsonClass;
import com.ralrolor.mobihelp.data.json.JsonClassRegistry;
import com.ralrolor.mobihelp.data.json.JsonSetter;
import com.ralrolor.mobihelp.service.helper.RequestHelper;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Messages with number and character fields through the SDK's JSON form and back. */
@RunWith(RobolectricTestRunner.class)
public class JsonRoundTripTest {

    /**
     * The written text nests the fields under this name, as the last check reads level from a
     * Reading object.
     */
    @JsonClass("Reading")
    public static class Reading {
        float level;
        Long total;
        short[] codes;
        char[] grade;

        @JsonGetter("level")
        public float getLevel() {
            return level;
        }

        @JsonSetter("level")
        public void setLevel(float level) {
            this.level = level;
        }

        @JsonGetter("total")
        public Long getTotal() {
            return total;
        }

        @JsonSetter("total")
        public void setTotal(Long total) {
            this.total = total;
        }

        @JsonGetter("codes")
        public short[] getCodes() {
            return codes;
        }

        @JsonSetter("codes")
        public void setCodes(short[] codes) {
            this.codes = codes;
        }

        @JsonGetter("grade")
        public char[] getGrade() {
            return grade;
        }

        @JsonSetter("grade")
        public void setGrade(char[] grade) {
            this.grade = grade;
        }
    }

    @Test
    public void numbersAndCharactersComeBackAsWritten() throws Exception {
        // Registered before the read, so that the name found in the text maps to this class.
        JsonClassRegistry.classesByName.put("Reading", Reading.class);
        Reading reading = new Reading();
        reading.level = 4.5f;
        reading.total = 7L;
        reading.codes = new short[] { 3, 4 };
        reading.grade = new char[] { 'A', 'B' };
        String json = RequestHelper.toJsonString(reading);

        Reading back = (Reading) RequestHelper.getObject(json);
        // A delta of 0 works because 4.5 is exact in float, so it must come back unchanged.
        assertEquals(4.5f, back.level, 0);
        assertEquals(Long.valueOf(7), back.total);
        assertArrayEquals(new short[] { 3, 4 }, back.codes);
        assertArrayEquals(new char[] { 'A', 'B' }, back.grade);

        // A separate parse of the same bytes shows that level is written as the number 4.5 and
        // read back as a double.
        JSONObject parsed = (JSONObject) new JsonStreamParser(new ByteArrayInputStream(json.getBytes("UTF-8"))).getValue();
        assertEquals(4.5, parsed.getJSONObject("Reading").getDouble("level"), 0);
    }
}
