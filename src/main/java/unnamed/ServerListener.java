package unnamed;

public interface ServerListener {
    /**
     * Reports a found server, or a null host name when no server is available.
     *
     * @param hostName Host name of the server
     * @param port     Port of the server
     * @param protocol Protocol the server speaks
     * @param weight   Weight of the server
     * @param ratio    Ratio of the server
     */
    public void onServerFound(String hostName, String port, String protocol, int weight, float ratio);
}
