package com.beldedor.playablead.network;

/**
 * A downloaded ad resource: its name, where it was saved, the length the server announced and
 * the bucket it unpacks into.
 */
public class AdResource {
    public String name;
    public String filePath;
    /**
     * Text: the Content-Length as decimal, "-1" when the server announced none.
     */
    public String fileSize;
    public String hashName;
}
