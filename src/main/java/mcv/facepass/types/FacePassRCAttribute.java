/*
 * Maps six integer face attribute codes to enum values. The integer constructor reads flag as a
 * bit mask, with one bit per attribute, from 0x0001 for hair up to 0x0020 for skin colour. A code
 * is used only when its bit is set and it lies within that enum's values(); otherwise the field
 * becomes INVALID. The no-argument constructor sets all six to INVALID, so INVALID marks a value
 * that was not supplied or not usable.
 */
package mcv.facepass.types;

public class FacePassRCAttribute {
    /**
     * Codes map by ordinal, so reordering or inserting constants in any of these enums changes
     * what every incoming integer means.
     */
    public static enum FacePassHairType {
        BALD,               ///< 秃头
        LITTLE_HAIR,        ///< 发量较少
        SHORT_HAIR,         ///< 短发
        LONG_HAIR,          ///< 长发
        UNKNOWN,            ///< 未知类型
        INVALID,
    }

    public static enum FacePassBeardType {
        NO_BEARD,           ///< 无胡须
        MOUSTACHE,          ///< 髭(口上胡子)
        WHISKER,            ///< 髯(上唇和下巴全有胡子)
        UNKNOWN,            ///< 未知类型
        INVALID,
    }

    public static enum FacePassHatType {
        NO_HAT,             ///< 无帽子
        SAFETY_HELMET,      ///< 安全帽
        OTHERS,             ///< 其他
        UNKNOWN,            ///< 未知类型
        INVALID,
    }

    public static enum FacePassRespiratorType {
        COVER_MOUTH_NOSE,       ///< 口罩覆盖嘴和鼻子
        COVER_MOUTH,            ///< 口罩覆盖嘴巴
        NO_RESPIRATOR,          ///< 无口罩
        UNKNOWN,                ///< 未知类型
        INVALID,
    }

    public static enum FacePassGlassesType {
        NO_GLASSES,                 ///< 无眼镜
        GLASSES_WITH_DARK_FRAME,    ///< 戴黑框眼镜
        GLASSES_OTHERS,             ///< 戴其他眼镜
        UNKNOWN,                    ///< 未知类型
        INVALID,
    }

    /**
     * The only one of the six enums without an UNKNOWN constant, so a code can yield only a colour
     * or INVALID.
     */
    public static enum FacePassSkinColorType {
        YELLOW,     ///< 黄种人
        WHITE,      ///< 白种人
        BLACK,      ///< 黑种人
        BROWN,      ///< 棕种人
        INVALID,
    }

    public FacePassHairType hairType;
    public FacePassBeardType beardType;
    public FacePassHatType hatType;
    public FacePassRespiratorType respiratorType;
    public FacePassGlassesType glassesType;
    public FacePassSkinColorType skinColorType;

    public FacePassRCAttribute() {
        this.hairType = FacePassHairType.INVALID;
        this.beardType = FacePassBeardType.INVALID;
        this.hatType = FacePassHatType.INVALID;
        this.respiratorType = FacePassRespiratorType.INVALID;
        this.glassesType = FacePassGlassesType.INVALID;
        this.skinColorType = FacePassSkinColorType.INVALID;
    }

    public FacePassRCAttribute(int flag, int hairType, int beardType, int hatType, int respiratorType, int glassesType, int skinColorType) {

        // Worked case: flag 0x0003 with hairType 2 and beardType 7 gives SHORT_HAIR, and INVALID
        // for beard because 7 is not below its 5 values. Hat and the rest are INVALID because
        // their bits are clear, whatever codes are passed. A code equal to INVALID's own ordinal,
        // such as hairType 5, also lands on INVALID.
        if( (flag & 0x0001) != 0
                && hairType >=0 && hairType < FacePassHairType.values().length) {
            this.hairType = FacePassHairType.values()[hairType];
        } else {
            this.hairType = FacePassHairType.INVALID;
        }

        if( (flag & 0x0002) != 0
                && beardType >=0 && beardType < FacePassBeardType.values().length) {
            this.beardType = FacePassBeardType.values()[beardType];
        } else {
            this.beardType = FacePassBeardType.INVALID;
        }

        if( (flag & 0x0004)!= 0 &&
                hatType >=0 && hatType < FacePassHatType.values().length) {
            this.hatType = FacePassHatType.values()[hatType];
        } else {
            this.hatType = FacePassHatType.INVALID;
        }

        if( (flag & 0x0008)!= 0 &&
                respiratorType >=0 && respiratorType < FacePassRespiratorType.values().length) {
            this.respiratorType = FacePassRespiratorType.values()[respiratorType];
        } else {
            this.respiratorType = FacePassRespiratorType.INVALID;
        }

        if( (flag & 0x0010)!= 0 &&
                glassesType >=0 && glassesType < FacePassGlassesType.values().length) {
            this.glassesType = FacePassGlassesType.values()[glassesType];
        } else {
            this.glassesType = FacePassGlassesType.INVALID;
        }

        // Bits above 0x0020 in flag are not read.
        if( (flag & 0x0020)!= 0 &&
                skinColorType >=0 && skinColorType < FacePassSkinColorType.values().length) {
            this.skinColorType = FacePassSkinColorType.values()[skinColorType];
        } else {
            this.skinColorType = FacePassSkinColorType.INVALID;
        }
    }
}
