package unnamed;

public interface PduConstants
{
}
