/*
 * Holds three capability flags for a device (face, card and temperature) as a value object whose
 * equality, hash and text form all compare those three flags.
 */
package link.qingzhou.entity;

public class JLDeviceEntity {
    /**
     * Every flag starts true, so a new instance reports all three capabilities until a setter
     * clears one.
     */
    private boolean supportFace = true;
    private boolean supportCard = true;
    private boolean supportTemp = true;

    public boolean isSupportFace() {
        return this.supportFace;
    }

    public boolean isSupportCard() {
        return this.supportCard;
    }

    public boolean isSupportTemp() {
        return this.supportTemp;
    }

    public void setSupportFace(final boolean supportFace) {
        this.supportFace = supportFace;
    }

    public void setSupportCard(final boolean supportCard) {
        this.supportCard = supportCard;
    }

    public void setSupportTemp(final boolean supportTemp) {
        this.supportTemp = supportTemp;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof JLDeviceEntity)) {
            return false;
        }
        final JLDeviceEntity other = (JLDeviceEntity)o;
        // canEqual is called on the other object, so a subclass that overrides it can refuse
        // equality with a base instance, which keeps equals symmetric.
        return other.canEqual(this) && this.isSupportFace() == other.isSupportFace() && this.isSupportCard() == other.isSupportCard() && this.isSupportTemp() == other.isSupportTemp();
    }

    protected boolean canEqual(final Object other) {
        return other instanceof JLDeviceEntity;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Each step multiplies by 59, then adds 79 for true or 97 for false; with all flags true
        // the result is ((1*59+79)*59+79)*59+79 = 485118.
        result = result * PRIME + (this.isSupportFace() ? 79 : 97);
        result = result * PRIME + (this.isSupportCard() ? 79 : 97);
        result = result * PRIME + (this.isSupportTemp() ? 79 : 97);
        return result;
    }

    @Override
    public String toString() {
        return "JLDeviceEntity(supportFace=" + this.isSupportFace() + ", supportCard=" + this.isSupportCard() + ", supportTemp=" + this.isSupportTemp() + ")";
    }
}
