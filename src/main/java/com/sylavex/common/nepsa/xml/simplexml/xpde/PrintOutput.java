package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.Base64;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A document the server prints for the client (report, ticket), sent as Base64 text.
 */
@Root(strict = false)
public class PrintOutput {

    @Text(required = false)
    public String content;

    /**
     * The decoded document; empty when there is no content.
     */
    public final byte[] getContent() {
        return content == null ? new byte[0] : Base64.getMimeDecoder().decode(content);
    }
}
