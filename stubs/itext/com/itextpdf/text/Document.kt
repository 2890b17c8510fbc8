// Stand-in for the iText 5 API the app calls (iText is AGPL): the same names handed on to OpenPDF,
// which writes the PDF.
package com.itextpdf.text

typealias Document = com.lowagie.text.Document
typealias PageSize = com.lowagie.text.PageSize
typealias Image = com.lowagie.text.Image
typealias DocumentException = com.lowagie.text.DocumentException
