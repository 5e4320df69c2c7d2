/*
 * Plain holder of eight BigNum slots that KeyUtil allocates and frees together.
 */
package unnamed;

public class KeySlots {
    public BigNum modulus;
    public BigNum exponent;
    public BigNum slot3;
    public BigNum slot4;
    public BigNum slot5;
    public BigNum slot6;
    public BigNum slot7;
    public BigNum slot8;
}
