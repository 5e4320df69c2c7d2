package unnamed;

public class KeySlots {
    public BigNum slot1;
    public BigNum slot2;
    public BigNum slot3;
    public BigNum slot4;
    public BigNum slot5;
    public BigNum slot6;
    public BigNum slot7;
    public BigNum slot8;
}
