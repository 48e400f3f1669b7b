package mcv.facepass.types;

/**
 * Age and gender of one face of a message; gender 0 is female, 1 male.
 */
public class FacePassAgeGenderResult {
    /**
     * trackId ties this result to the face of the same message that recognize reports.
     */
    public long trackId;
    public int age;
    public int gender;

    public FacePassAgeGenderResult(long trackId, int age, int gender) {
        this.trackId = trackId;
        this.age = age;
        this.gender = gender;
    }
}
