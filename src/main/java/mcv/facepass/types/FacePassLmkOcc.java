/*
 * Holds one float each for eye, nose and mouth, stored exactly as the constructor receives them.
 */
package mcv.facepass.types;

public class FacePassLmkOcc {
    public float eye;       ///< 眼睛位置遮挡结果
    public float nose;      ///< 鼻子位置遮挡结果
    public float mouth;     ///< 嘴巴位置遮挡结果

    public FacePassLmkOcc(float eye, float nose, float mouth) {
        this.eye = eye;
        this.nose = nose;
        this.mouth = mouth;
    }
}
