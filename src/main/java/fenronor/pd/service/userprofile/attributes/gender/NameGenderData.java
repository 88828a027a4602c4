/*
 * Holds one name's gender lookup result: the name, a gender code, a confidence and an optional
 * frequency, which GenderAttribute uses as its name-based input. Serialization writes and reads
 * the four fields in a fixed order, and equality depends only on the name and gender code.
 */
package fenronor.pd.service.userprofile.attributes.gender;

import fenronor.mobility.internal.CharBlockMixer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class NameGenderData implements Serializable {

    private static final long serialVersionUID = 1L;
    public String name;
    public String genderCode;
    public float confidence;
    public Integer frequency;

    private static int mixSeed = -713847217;
    private static int mixCounter = 1;

    /**
     * The order must match readObject: name, genderCode, confidence, frequency. Frequency is
     * written as an object, so a null stays null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(name);
        out.writeObject(genderCode);
        out.writeFloat(confidence);
        out.writeObject(frequency);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        name = (String) in.readObject();
        genderCode = (String) in.readObject();
        confidence =  in.readFloat();
        frequency = (Integer) in.readObject();
    }

    public NameGenderData() {
    }

    @Override
    public String toString() {
    
        return decodeString("", "", "", '\0', -1347554020).intern() + name
                + decodeString("", "", "", '\0', 0).intern() + genderCode
                + decodeString("", "", "", '\u9208', 1449443678).intern() + confidence
                + decodeString("", "", "", '\0', 856786930).intern() + frequency + "";
    }

    @Override
    public boolean equals(Object obj) {
        // Confidence and frequency are ignored, so two results with the same name and code but
        // different scores are equal. A null name or code matches only another null.
        if (obj == null || getClass() != obj.getClass()) return false;
        boolean result = true;
        NameGenderData d = (NameGenderData) obj;
        if (name==null ? d.name!=null : !name.equals(d.name)) result = false;
        if (genderCode==null ? d.genderCode!=null : !genderCode.equals(d.genderCode)) result = false;
        return result;
    }

    private static String decodeString(String encodedCounterString,
                                      String encodedDataString,
                                      String encodedMixerString,
                                      char mixerMask,
                                      int mixerNegate) {
        // The third argument seeds stateB and the second supplies the chars being decoded, so the
        // output length equals the second argument's length.
        char[] data = encodedMixerString.toCharArray();
        if ((mixCounter + 39)%2 != 0) {
        }

        char[] mixer = encodedDataString.toCharArray();
        if ((mixCounter + 45)%2 != 0) {
        }

        char[] counter = encodedCounterString.toCharArray();
        char[] stateA = counter.clone();
        char[] stateB = data.clone();

        // stateA needs at least four chars, because the loop reads index (i + 3) % 4, and stateB
        // needs at least three for this step.
        stateA[0] ^= mixerMask;
        stateB[2] += mixerNegate;

        char[] outB = new char[mixer.length];

        for (int i = 0; i < mixer.length; ++i) {
            CharBlockMixer.mixBlock(stateA, stateB, i);
            // Each char is XORed with one char of stateA, read after mixBlock runs for index i,
            // and then with mixSeed, whose low 16 bits survive the char cast.
            outB[i] = (char) ((mixer[i] ^ stateA[(i + 3)%4]) ^ mixSeed);
        }

        {
            return new String(outB);
        }
    }
}
