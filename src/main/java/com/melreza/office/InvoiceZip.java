package com.melreza.office;

/** The page's invoice data exported in one zip. */
final class InvoiceZip {
    private InvoiceZip() {}
    static void run(MainActivity activity, String docs, String base) {}
}
