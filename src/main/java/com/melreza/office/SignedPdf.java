package com.melreza.office;

import java.io.File;

/** A stored PDF with the page's placed signatures drawn over it. */
final class SignedPdf {
    private SignedPdf() {}
    static File write(MainDocs docs, String id, String spots) { return null; }
}
