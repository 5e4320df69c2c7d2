package unnamed;

public class BigNum
{
  public int capacity;   // number of allocated digits
  public int length;     // number of digits in use
  public int sign;
  public byte[] digits;  // least significant digit first
}
