// Part of the backend stand-in (stands in for the app's real backend, which can't be had): what a
// browser or an image loader fetches without a token. Entry and transfer photos
// (GET /api/photo/{journal|transfer}/{id}), the journal export of a book as PDF (PDFBox) or .xls
// (POI HSSF) (GET /print/journal/{pdf|excel}), and the page of an online payment order (/pay/{id}).
package backend;

import com.sun.net.httpserver.HttpExchange;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class Files {

    private static final String[] HEADER = {"Tanggal", "Kategori", "Keterangan", "Pemasukan", "Pengeluaran"};

    private final Store store;

    Files(Backend backend) {
        this.store = backend.store;
    }

    void photo(HttpExchange exchange, String slugAndId) throws IOException {
        String[] parts = slugAndId.split("/", 2);
        byte[] photo = null;
        if (parts.length == 2 && parts[0].equals("journal")) {
            Store.Journal journal = store.journal(parts[1]);
            if (journal != null) photo = journal.photo;
        } else if (parts.length == 2 && parts[0].equals("transfer") && parts[1].matches("\\d{1,9}")) {
            Store.Transfer transfer = store.transfer(Integer.parseInt(parts[1]));
            if (transfer != null) photo = transfer.proof;
        }
        if (photo == null) {
            Backend.sendJson(exchange, 404, Backend.reply("404", "Foto tidak ditemukan"));
        } else {
            Backend.send(exchange, 200, "image/jpeg", photo);
        }
    }

    void payPage(HttpExchange exchange, String id) throws IOException {
        Store.Order order = id.matches("\\d{1,9}") ? store.order(Integer.parseInt(id)) : null;
        if (order == null) {
            Backend.send(exchange, 404, "text/html; charset=utf-8",
                    "<html><body><p>Pesanan tidak ditemukan.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<html><head><title>Pesanan #" + order.id + "</title></head><body>"
                + "<h1>Pesanan #" + order.id + "</h1>"
                + "<p>Paket: " + store.product(order.productId).name + "</p>"
                + "<p>Jumlah: Rp " + new DecimalFormat("#,##0").format(order.amount) + "</p>"
                + "<p>Tanggal: " + order.date + "</p>"
                + "<p>Status: menunggu pembayaran. Pembayaran daring belum dapat diproses.</p>"
                + "</body></html>";
        Backend.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** One exported line. */
    private static class Line {
        String date, category, remark;
        BigDecimal income, expense;
    }

    void export(HttpExchange exchange, String kind, Map<String, String> query) throws IOException {
        if (!kind.equals("pdf") && !kind.equals("excel")) {
            Backend.sendJson(exchange, 404, Backend.reply("404", "Format ekspor tidak dikenal: " + kind));
            return;
        }
        Store.Account book;
        String from, to;
        List<Line> lines;
        try {
            Store.User user = store.user(Integer.parseInt(query.getOrDefault("v", "0")));
            book = store.account(Integer.parseInt(query.getOrDefault("w", "0")));
            if (user == null || book == null || book.deleted || store.group(book.groupId).deleted
                    || store.member(book.groupId, user.id) == null) {
                throw new Backend.Refused("Anda bukan anggota grup pembukuan ini");
            }
            from = LocalDate.parse(query.getOrDefault("x", "")).toString();
            to = LocalDate.parse(query.getOrDefault("y", "")).toString();
            int categoryId = Integer.parseInt(query.getOrDefault("c", "0"));
            int inOut = Integer.parseInt(query.getOrDefault("io", "2"));
            lines = lines(book, from, to, categoryId, inOut);
        } catch (Backend.Refused e) {
            Backend.sendJson(exchange, 400, Backend.reply("400", e.getMessage()));
            return;
        } catch (RuntimeException e) {
            Backend.sendJson(exchange, 400, Backend.reply("400", "Permintaan tidak valid: " + e.getMessage()));
            return;
        }
        String title = "Jurnal " + book.name + " (" + book.currency + ")";
        String period = "Periode " + from + " s/d " + to;
        String name = "jurnal-" + book.id + "-" + from + "-" + to;
        if (kind.equals("pdf")) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + ".pdf\"");
            Backend.send(exchange, 200, "application/pdf", pdf(title, period, lines));
        } else {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + ".xls\"");
            Backend.send(exchange, 200, "application/vnd.ms-excel", xls(title, period, lines));
        }
    }

    /** The book's live entries between two dates, by date, optionally of one category or direction. */
    private List<Line> lines(Store.Account book, String from, String to, int categoryId, int inOut) {
        List<Store.Journal> entries = new ArrayList<>();
        for (Store.Journal journal : store.journals) {
            Store.Category category = store.category(journal.categoryId);
            if (journal.accountId != book.id || journal.deleted || category == null
                    || journal.date.compareTo(from) < 0 || journal.date.compareTo(to) > 0
                    || (categoryId != 0 && journal.categoryId != categoryId)
                    || ((inOut == 0 || inOut == 1) && category.inOut != inOut)) {
                continue;
            }
            entries.add(journal);
        }
        entries.sort(Comparator.comparing((Store.Journal journal) -> journal.date).thenComparingLong(journal -> journal.u));
        List<Line> lines = new ArrayList<>();
        for (Store.Journal journal : entries) {
            Store.Category category = store.category(journal.categoryId);
            Line line = new Line();
            line.date = journal.date;
            line.category = category.name;
            line.remark = journal.loanId != 0 ? "LN-" + journal.loanId : journal.remark == null ? "" : journal.remark;
            line.income = category.inOut == 1 ? journal.amount : BigDecimal.ZERO;
            line.expense = category.inOut == 1 ? BigDecimal.ZERO : journal.amount;
            lines.add(line);
        }
        return lines;
    }

    private static byte[] pdf(String title, String period, List<Line> lines) throws IOException {
        DecimalFormat format = new DecimalFormat("#,##0.##");
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        float[] left = {40, 105, 205, 0, 0};
        float[] right = {0, 0, 0, 470, 555};
        float[] width = {60, 95, 180, 0, 0};
        BigDecimal income = BigDecimal.ZERO, expense = BigDecimal.ZERO;
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPageContentStream page = null;
            float y = 0;
            for (int i = 0; i <= lines.size() + 1; i++) {
                if (page == null || y < 60) {
                    if (page != null) page.close();
                    PDPage next = new PDPage(PDRectangle.A4);
                    document.addPage(next);
                    page = new PDPageContentStream(document, next);
                    y = 800;
                    if (document.getNumberOfPages() == 1) {
                        text(page, bold, 14, 40, y, printable(bold, title));
                        text(page, font, 10, 40, y - 18, printable(font, period));
                        y -= 44;
                    }
                    for (int c = 0; c < HEADER.length; c++) cell(page, bold, y, HEADER[c], left[c], right[c], width[c]);
                    y -= 16;
                }
                String[] cells;
                PDType1Font rowFont = font;
                if (i < lines.size()) {
                    Line line = lines.get(i);
                    income = income.add(line.income);
                    expense = expense.add(line.expense);
                    cells = new String[]{line.date, line.category, line.remark,
                            line.income.signum() == 0 ? "" : format.format(line.income),
                            line.expense.signum() == 0 ? "" : format.format(line.expense)};
                } else if (i == lines.size()) {
                    rowFont = bold;
                    cells = new String[]{"Total", "", "", format.format(income), format.format(expense)};
                } else {
                    rowFont = bold;
                    cells = new String[]{"Saldo", "", "", "", format.format(income.subtract(expense))};
                }
                for (int c = 0; c < cells.length; c++) cell(page, rowFont, y, cells[c], left[c], right[c], width[c]);
                y -= 14;
            }
            page.close();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** Left-aligned text cut to a width, or right-aligned at a right edge. */
    private static void cell(PDPageContentStream page, PDType1Font font, float y, String value,
                             float left, float right, float width) throws IOException {
        String shown = printable(font, value);
        if (right > 0) {
            text(page, font, 9, right - font.getStringWidth(shown) / 1000 * 9, y, shown);
        } else {
            while (!shown.isEmpty() && font.getStringWidth(shown) / 1000 * 9 > width) {
                shown = shown.substring(0, shown.length() - 1);
            }
            text(page, font, 9, left, y, shown);
        }
    }

    /** The text with each character the font can't show replaced by "?". */
    private static String printable(PDType1Font font, String value) throws IOException {
        StringBuilder printable = new StringBuilder();
        for (char c : value.toCharArray()) {
            try {
                font.encode(String.valueOf(c));
                printable.append(c);
            } catch (IllegalArgumentException e) {
                printable.append('?');
            }
        }
        return printable.toString();
    }

    private static void text(PDPageContentStream page, PDType1Font font, float size, float x, float y,
                             String value) throws IOException {
        page.beginText();
        page.setFont(font, size);
        page.newLineAtOffset(x, y);
        page.showText(value);
        page.endText();
    }

    private static byte[] xls(String title, String period, List<Line> lines) throws IOException {
        try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            HSSFSheet sheet = workbook.createSheet("Jurnal");
            HSSFCellStyle money = workbook.createCellStyle();
            money.setDataFormat(workbook.createDataFormat().getFormat("#,##0.##"));
            sheet.createRow(0).createCell(0).setCellValue(title);
            sheet.createRow(1).createCell(0).setCellValue(period);
            HSSFRow header = sheet.createRow(3);
            for (int c = 0; c < HEADER.length; c++) header.createCell(c).setCellValue(HEADER[c]);
            int r = 4;
            BigDecimal income = BigDecimal.ZERO, expense = BigDecimal.ZERO;
            for (Line line : lines) {
                HSSFRow row = sheet.createRow(r++);
                row.createCell(0).setCellValue(line.date);
                row.createCell(1).setCellValue(line.category);
                row.createCell(2).setCellValue(line.remark);
                if (line.income.signum() != 0) amount(row, 3, line.income, money);
                if (line.expense.signum() != 0) amount(row, 4, line.expense, money);
                income = income.add(line.income);
                expense = expense.add(line.expense);
            }
            HSSFRow total = sheet.createRow(r++);
            total.createCell(0).setCellValue("Total");
            amount(total, 3, income, money);
            amount(total, 4, expense, money);
            HSSFRow balance = sheet.createRow(r);
            balance.createCell(0).setCellValue("Saldo");
            amount(balance, 4, income.subtract(expense), money);
            int[] widths = {12, 20, 40, 16, 16};
            for (int c = 0; c < widths.length; c++) sheet.setColumnWidth(c, widths[c] * 256);
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static void amount(HSSFRow row, int column, BigDecimal value, HSSFCellStyle style) {
        row.createCell(column).setCellValue(value.doubleValue());
        row.getCell(column).setCellStyle(style);
    }
}
