// Stand-in for iText 5's PdfWriter (iText is AGPL), handed on to OpenPDF's.
package com.itextpdf.text.pdf

typealias PdfWriter = com.lowagie.text.pdf.PdfWriter
