/*
 * Groups stateless helpers for the point-of-sale code: UTF-8 file reads and writes, running an
 * external command, building a JavaFX row for a dynamic field, MD5 hex digests, CPF/CNPJ
 * check-digit validation, date parsing and formatting, fixed-width padding for text layouts, and
 * percentage arithmetic rounded to two places. The file and process methods report through a
 * JsonObject whose "result" is "+" or "-", with a "msg" added on failure. Validators return a
 * boolean, or an empty string for success and a message otherwise. Apart from the two static
 * weight tables there is no state, so any instance serves as well as another.
 */
package br.com.quabeto.pdv.utils;

import br.com.quabeto.components.InfoDynamicField;
import br.com.quabeto.components.TextField_Own;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class BeanUtilPDV {

    /**
     * Multipliers for the CPF check digits. calcularDigitoCPFCNPJ aligns the right end of this
     * table with the right end of the digits. The 9-digit base therefore uses the last nine
     * entries, and the 10-digit string that includes the first check digit uses all ten.
     */
    private static final int[] pesoCPF = {11, 10, 9, 8, 7, 6, 5, 4, 3, 2};
    /**
     * Same right alignment for CNPJ: the 12-digit base skips the first entry and uses
     * 5,4,3,2,9,...,2. The 13-digit string used for the second check digit takes the whole table.
     */
    private static final int[] pesoCNPJ = {6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    public boolean isValidoEstadoFederacao(String cod) {
        // Exact, case-sensitive match against the constant list, so a lower-case or space-padded
        // code returns false.
        return Arrays.asList(Constants.ESTADOS_FEDERACAO).contains(cod);
    }

    /**
     * Overwrites fileOut with content encoded as UTF-8. Failures are not thrown: the returned
     * object carries "+" on success, or "-" plus a msg with the path and exception text, so
     * callers must inspect it.
     */
    public JsonObject saveStrToFile(String content, String fileOut) {
        JsonObjectBuilder jsBd = Json.createObjectBuilder();
        try {
            FileOutputStream openFile = new FileOutputStream(fileOut);
            Writer outStreamWriter = new OutputStreamWriter(openFile, "UTF-8");
            BufferedWriter out = new BufferedWriter(outStreamWriter);
            try {
                out.write(content);
            } finally {
                // Closing the buffered writer flushes it; without the close the text could stay in
                // the buffer and the file could end up empty.
                out.close();
            }
            jsBd.add("result", "+");
        } catch (Exception ex) {
            ex.printStackTrace();
            jsBd.add("msg", "Falha grave em saveStrToFile. Salvar texto no arquivo " + fileOut + " Mensagem: " + ex.getMessage());
            jsBd.add("result", "-");
        }
        return jsBd.build();
    }

    public JsonObject saveLinesToFile(List<String> content, String fileOut) {
        JsonObjectBuilder jsBd = Json.createObjectBuilder();
        try {
            FileOutputStream openFile = new FileOutputStream(fileOut);
            Writer outStreamWriter = new OutputStreamWriter(openFile, "UTF-8");
            BufferedWriter out = new BufferedWriter(outStreamWriter);
            try {
                for (int i = 0; i < content.size(); i++) {
                    // Every entry gets a trailing "\n", including the last one, so two lines
                    // produce a file that ends in a newline.
                    out.write(content.get(i) + "\n");
                }
            } finally {
                out.close();
            }
            jsBd.add("result", "+");
        } catch (Exception ex) {
            ex.printStackTrace();
            jsBd.add("msg", "Falha grave em saveLinesToFile. Salvar texto no arquivo " + fileOut + " Mensagem: " + ex.getMessage());
            jsBd.add("result", "-");
        }
        return jsBd.build();
    }

    /**
     * Builds one padded row for a dynamic field. Type 0 gives a text field, type 1 a digits-only
     * text field, and any other type a checkbox. The InfoDynamicField is stored as user data on
     * the input control, so code reading the form can map each control back to its definition.
     * Text fields also get the field name as their id.
     */
    public BorderPane getDinamicInfoField(InfoDynamicField infoField) {
        BorderPane p = new BorderPane();
        p.setPadding(new Insets(5, 5, 5, 5));

        switch (infoField.getType()) {
            case 0:
            case 1:
                Label lblPaciente = new Label(infoField.getLabel_caption());
                p.setLeft(lblPaciente);

                TextField_Own txfPaciente = new TextField_Own();
                // A maxSize of zero or less leaves the text field without a length limit.
                if (infoField.getMaxSize() > 0) {
                    txfPaciente.setLimitedTextField(infoField.getMaxSize());
                }
                txfPaciente.setUserData(infoField);
                txfPaciente.setId(infoField.getName());
                if (infoField.getType() == 1) {
                    txfPaciente.setAcceptOnlyNumber(true);
                }
                p.setRight(txfPaciente);
                BorderPane.setAlignment(lblPaciente, Pos.CENTER_LEFT);
                BorderPane.setAlignment(txfPaciente, Pos.CENTER_RIGHT);
                break;
            default:
                CheckBox chb = new CheckBox(infoField.getLabel_caption());
                chb.setUserData(infoField);
                p.setLeft(chb);
                BorderPane.setAlignment(chb, Pos.CENTER_LEFT);
        }
        return p;
    }

    /**
     * @param path = caminho do arquivo
     * @throws Exception
     */
    public List<String> readLineByLineContentFile(String path) throws Exception {
        // A missing file returns an empty list rather than throwing. On an IOException the error
        // is logged and the lines read so far are returned.
        List<String> _p = new ArrayList<>();
        if (!new File(path).exists()) {
            return _p;
        }

        try (FileInputStream fis = new FileInputStream(path);
                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr)) {
            String linha;
            while ((linha = br.readLine()) != null) {
                _p.add(linha); // adiciona a string lida na lista
            }
            br.close();
            isr.close();
            fis.close();
        } catch (IOException e) {
            System.out.println("Falha em readLineByLineContentFile: " + e.getMessage());
            e.printStackTrace();
        }
        return _p;
    }

    /**
     * @param path = caminho do arquivo
     * @throws Exception
     */
    public StringBuilder readStrContentFile(String path) throws Exception {
        // Lines are appended without their terminators, so a file holding the lines "a" and "b"
        // yields "ab".
        StringBuilder stb = new StringBuilder();
        if (!new File(path).exists()) {
            return stb;
        }

        try (FileInputStream fis = new FileInputStream(path);
                InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                BufferedReader br = new BufferedReader(isr)) {
            String linha;
            while ((linha = br.readLine()) != null) {
                stb.append(linha);
            }
            br.close();
            isr.close();
            fis.close();
        } catch (IOException e) {
            System.out.println("Falha em readStrContentFile: " + e.getMessage());
            e.printStackTrace();
        }
        return stb;
    }

    /**
     *
     * @param cmd = comando
     * @param arguments = argumentos para passar ao executavel
     */
    public JsonObject runCMDandGetResult(String cmd, String arguments) {
        JsonObjectBuilder jsBd = Json.createObjectBuilder();
        try {
            // The existence check runs only when the command contains a dot after its first
            // character. A bare command name goes to exec unchecked.
            if (cmd.indexOf(".") > 0) {
                if (!new File(cmd).exists()) {
                    jsBd.add("result", "-");
                    jsBd.add("msg", "Arquivo que seria executado: " + cmd + " inexistente");
                    return jsBd.build();
                }
            }
            // cmd and arguments are joined with no separator, so arguments needs its own leading
            // space. Runtime.exec(String) then splits the whole string on whitespace, so a path
            // containing spaces becomes several tokens.
            Process p = Runtime.getRuntime().exec(cmd + arguments);

            StringBuilder stb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String linha;
            // Only standard output is read, until it ends, with lines joined without separators.
            // The exit code is not read, so "+" only means the output was collected.
            while ((linha = br.readLine()) != null) {
                stb.append(linha);
            }
            jsBd.add("result_so", stb.toString());
            jsBd.add("result", "+");
        } catch (Exception ex) {
            jsBd.add("msg", ex.getMessage());
            jsBd.add("result", "-");
        }
        return jsBd.build();
    }

    /**
     * Finds the first " TAG." (case-insensitive) and returns the upper-cased text after it, cut
     * near the next dot; it returns "" when the pattern is absent. The start offset is a fixed 3,
     * which skips exactly the space, tag and dot only for a one-character tag. Example: str "a
     * x.12 b.c" with tag "x" matches at 1, and sub from 4 is "12 B.C". The next dot is at 4, so
     * the text is cut to length 2, giving "12".
     */
    public static String parserRegexQuickSearch(String str, String tagSearch) {
        if (str.toUpperCase().indexOf(" " + tagSearch.toUpperCase() + ".") >= 0) {
            String sub = str.toUpperCase().substring(str.toUpperCase().indexOf(" " + tagSearch.toUpperCase() + ".") + 3, str.length());
            if (sub.indexOf(".") > 0) {
                // Also drops the two characters just before the dot. Math.max keeps the end index
                // from going negative when the dot sits at position 1.
                sub = sub.substring(0, Math.max(0, sub.indexOf(".") - 2));
                return sub.trim();
            } else {
                return sub.trim();
            }
        } else {
            return "";
        }
    }

    /**
     *
     * Converte a string formatada corretamente para BigDecimal.
     *
     * @param value = String numerica com todos os digitos, inclusive os dois
     * decimais, sem separador. Ex.: 00156723 -> 1567.23
     */
    public BigDecimal formatFullStringToCurrency(String value) {
        // Splits off the last two characters as the fraction: "00156723" becomes "001567.23",
        // which parses as 1567.23. A two-character input gives ".23", which is 0.23. A shorter
        // input throws StringIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        return new BigDecimal(value.substring(0, value.length() - 2) + "." + value.substring(value.length() - 2, value.length())).setScale(2, RoundingMode.HALF_UP);
    }

    public String removeSpecialChar(String param) {
        // NFD splits each accented letter into a base letter plus a combining mark, and the regex
        // then drops every non-ASCII character, so "ação" becomes "acao". Characters with no ASCII
        // base are removed entirely.
        return Normalizer
                .normalize(param, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Inserts a space after every fourth character. When the length is a multiple of four the
     * result ends with a space: "12345678" gives "1234 5678 ".
     */
    public String formatChaveNFCe(String chNFce) {
        StringBuilder stb = new StringBuilder();
        for (int i = 0; i < chNFce.length(); i++) {
            stb.append(chNFce.subSequence(i, i + 1));
            if (((i + 1) % 4) == 0) {
                stb.append(" ");
            }
        }
        return stb.toString();
    }

    /**
     * Compara o MD5 da chave original com o valor informado
     */
    public boolean compareStrToMD5(String original, String compare) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(original.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
                sb.append(String.format("%02x", b));
            System.out.println("Chave Original:" + original);
            System.out.println("Calculada: " + sb);
            System.out.println("Enviada: " + compare);
            // The computed hex is lower case but the comparison ignores case, so upper-case hex
            // also matches. Any exception is logged and the method returns false.
            return sb.toString().equalsIgnoreCase(compare);

        } catch (Exception ex) {
            System.out.println("Falha em compareStrToMD5 " + ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

    public String getMD5(String original) throws NoSuchAlgorithmException {
        System.out.println("VOU CALCULAR MD5 SOBRE: " + original);
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] bytes = md.digest(original.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // %02x keeps leading zeros, so the digest is always 32 hex characters. A negative byte is
        // printed as its unsigned value, e.g. -1 becomes "ff".
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        System.out.println("MD-5 CALCULADO UTIL " + sb.toString());
        return sb.toString();
    }

    /**
     * Joins day, 1-based month, year, hour, minute, second and millisecond with underscores, with
     * no zero padding. Two calls within the same millisecond return the same name.
     */
    public String getRandomFile() {

        Calendar cal = Calendar.getInstance();
        String filename = "";
        filename += cal.get(Calendar.DAY_OF_MONTH) + "_";
        filename += (cal.get(Calendar.MONTH) + 1) + "_";
        filename += cal.get(Calendar.YEAR) + "_";
        filename += cal.get(Calendar.HOUR_OF_DAY) + "_";
        filename += cal.get(Calendar.MINUTE) + "_";
        filename += cal.get(Calendar.SECOND) + "_";
        filename += cal.get(Calendar.MILLISECOND);
        return filename;
    }

    public float getFloatFromStringIgnoringNull(String nr) {
        // Null or blank input gives 0.0f. Any other non-numeric text makes parseFloat throw
        // NumberFormatException.
        if (isStringNullOrEmpty(nr)) {
            return 0.0f;
        }
        return Float.parseFloat(nr);
    }

    /**
     * Returns a message naming the first missing key, or "" when every key is present, which
     * includes an empty array.
     */
    public String validateFieldsJson(String[] fields, JsonObject js, String metodo) {
        for (int i = 0; i < fields.length; i++) {
            if (!js.containsKey(fields[i])) {
                return "O campo json " + fields[i] + " inexistente no argumento de registros - método: " + metodo;
            }
        }
        return "";
    }

    public boolean isValidDate(String inDate) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            // Non-lenient parsing rejects out-of-range parts, such as month 13 or day 31 in a
            // 30-day month. parse(String) still accepts trailing text after a valid date. A null
            // input throws inside the try and comes back as false.
            dateFormat.setLenient(false);
            dateFormat.parse(inDate);
            return true;
        } catch (Exception pe) {
            return false;
        }
    }

    /**
     * Renders the full trace, causes included, as one string for logs or messages.
     */
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public int getDiffBetweenDates(java.util.Date dateMaior, java.util.Date dateMenor) {
        // Divides by 86400000 ms per day. Integer division truncates toward zero, so 36 hours
        // gives 1 and minus 12 hours gives 0.
        return (int) ((dateMaior.getTime() - dateMenor.getTime()) / 86400000);
    }

    /**
     * Faz uma validação do formato padrão DD/MM/YYYY
     *
     */
    public String validateTwoDates(String dateStart, String dateEnd) {
        try {
            if (isStringNullOrEmpty(dateStart)) {
                return "A data inicial está vazia/em branco";
            }
            if (isStringNullOrEmpty(dateEnd)) {
                return "A data final está vazia/em branco";
            }
            // Computes end minus start, so equal dates give 0 and are accepted. A parse failure in
            // either date falls through to the catch below.
            if (getDiffBetweenDates(formatStrToDate(dateEnd), formatStrToDate(dateStart)) >= 0) {
                return "";
            } else {
                return "A data final informada está menor que data inicial";
            }

        } catch (Exception ex) {
            return "Alguma data informada está inválida. Parâmetros: Data inicial: " + dateStart + " data final " + dateEnd + ". Verificar digitação, mantendo o padrão em DD/MM/AAAA - dia, mês e ano";
        }
    }

    public boolean isStringNullOrEmpty(String value) {
        if (value == null) {
            return true;
        }
        // Whitespace-only strings count as empty.
        return value.trim().isEmpty();
    }

    /**
     * Converte o float no formato (xx.yy)
     */
    public String formatFloatToString(float f) {
        // The decimal separator is forced to '.' whatever the default locale. DecimalFormat rounds
        // HALF_EVEN by default, and the pattern has no grouping, so 1234.5 gives "1234.50".
        DecimalFormatSymbols custom = new DecimalFormatSymbols(Locale.getDefault());
        custom.setDecimalSeparator('.');
        return new DecimalFormat("0.00", custom).format(f);
    }

    /**
     * Same scheme with four places: 2.5 gives "2.5000".
     */
    public String formatDoubleToString4Decimal(double d) {
        DecimalFormatSymbols custom = new DecimalFormatSymbols(Locale.getDefault());
        custom.setDecimalSeparator('.');
        return new DecimalFormat("0.0000", custom).format(d);
    }

    public String formatDoubleToString2Decimal(double d) {
        DecimalFormatSymbols custom = new DecimalFormatSymbols(Locale.getDefault());
        custom.setDecimalSeparator('.');
        return new DecimalFormat("0.00", custom).format(d);
    }

    public String formatDoubleToString3Decimal(double d) {
        DecimalFormatSymbols custom = new DecimalFormatSymbols(Locale.getDefault());
        custom.setDecimalSeparator('.');
        return new DecimalFormat("0.000", custom).format(d);
    }

    public String formatDateToStr(Date d) {
        SimpleDateFormat sp = new SimpleDateFormat("dd/MM/yyyy");
        return sp.format(d);
    }

    public String formatDateTimeToStrSpecificFormat(Date d, String format) {
        SimpleDateFormat sp = new SimpleDateFormat(format);
        return sp.format(d);
    }

    public String formatDateToStrAcceptNull(Date d) {
        // Null gives "" here, where formatDateToStr would throw.
        if (d == null) {
            return "";
        }
        SimpleDateFormat sp = new SimpleDateFormat("dd/MM/yyyy");
        return sp.format(d);
    }

    public String formatDateTimeToStr(Date d) {
        SimpleDateFormat sp = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return sp.format(d);
    }

    public String formatDateTimeToStrHHMMSS(Date d) {
        SimpleDateFormat sp = new SimpleDateFormat("HH:mm:ss");
        return sp.format(d);
    }

    public String getTime() {
        SimpleDateFormat sp = new SimpleDateFormat("HH:mm");
        Date d = new Date();
        return sp.format(d);
    }

    public Date formatStrToDate(String d) throws Exception {
        Date dt = null;
        SimpleDateFormat sp = new SimpleDateFormat("dd/MM/yyyy");
        // Non-lenient, like isValidDate. A ParseException propagates to the caller;
        // validateTwoDates turns it into its invalid-date message.
        sp.setLenient(false);
        return sp.parse(d);
    }

    /**
     *
     * Calcula o digito CPF e CNPJ
     *
     */
    private static int calcularDigitoCPFCNPJ(String str, int[] peso) {
        int soma = 0;
        for (int indice = str.length() - 1, digito; indice >= 0; indice--) {
            digito = Integer.parseInt(str.substring(indice, indice + 1));
            soma += digito * peso[peso.length - str.length() + indice];
        }
        soma = 11 - soma % 11;
        return soma > 9 ? 0 : soma;
    }

    public boolean isValidCPF(String cpf) {
        // Requires exactly 11 characters with no mask, so dots and dashes must be stripped first,
        // e.g. with getOnlyNumbers.
        if ((cpf == null) || (cpf.length() != 11)) {
            return false;
        }

        Integer digito1 = calcularDigitoCPFCNPJ(cpf.substring(0, 9), pesoCPF);
        Integer digito2 = calcularDigitoCPFCNPJ(cpf.substring(0, 9) + digito1, pesoCPF);
        // Both check digits are recomputed from the first nine characters, and the rebuilt string
        // is compared with the whole input.
        return cpf.equals(cpf.substring(0, 9) + digito1.toString() + digito2.toString());
    }

    public boolean isValidCNPJ(String cnpj) {
        // Requires exactly 14 unmasked characters.
        if ((cnpj == null) || (cnpj.length() != 14)) {
            return false;
        }

        Integer digito1 = calcularDigitoCPFCNPJ(cnpj.substring(0, 12), pesoCNPJ);
        Integer digito2 = calcularDigitoCPFCNPJ(cnpj.substring(0, 12) + digito1, pesoCNPJ);
        return cnpj.equals(cnpj.substring(0, 12) + digito1.toString() + digito2.toString());
    }

    public int parseToIntegerIgnoreNull(String nr) {
        if (nr == null) {
            return 0;
        }
        // Only the empty string maps to 0. Whitespace-only text reaches parseInt and throws
        // NumberFormatException.
        if (nr.length() <= 0) {
            return 0;
        }
        return Integer.parseInt(nr);
    }

    /**
     *
     * Obtém somente os digitos
     *
     */
    public String getOnlyNumbers(String no) {
        StringBuilder stb = new StringBuilder();
        for (int k = 0; k < no.length(); k++) {
            char ch = no.charAt(k);
            // Character.isDigit also accepts non-ASCII Unicode digits.
            if (Character.isDigit(ch)) {
                stb.append(ch);
            }
        }
        return stb.toString();
    }

    public String fillJsonParams(String str) {
        if (isStringNullOrEmpty(str)) {
            return "";
        } else {
            // Removes every double quote. Blank input, including whitespace only, becomes "".
            return str.replace("\"", "");
        }
    }

    public String getStringIfNull(String param) {
        if (param == null) {
            return "";
        } else {
            return param;
        }
    }

    /**
     *
     * Preenche com espaços à esquerda até o total de caracteres
     *
     * @param tot total de caracteres contidos na saída.
     */
    public String leftStr(String s, int tot) {
        // A shorter string is right-aligned with leading spaces, so "ab" with 5 gives "   ab". A
        // longer string is returned whole, not cut.
        return String.format("%" + tot + "s", s);
    }

    public String rightStr(String s, int tot) {
        // Left-aligned counterpart: "ab" with 5 gives "ab   ". Longer input is not cut.
        return String.format("%-" + tot + "s", s);
    }

    /**
     * Longer input is cut to tot. Otherwise spaces are added on the right, then the left, in turn,
     * so an odd amount of padding puts the extra space on the right: "ab" with 5 gives " ab  ".
     */
    public String centerStr(String s, int tot) {
        StringBuilder str = new StringBuilder(s);
        if (str.toString().length() > tot) {
            return str.toString().substring(0, tot);
        } else {
            while (str.toString().length() < tot) {
                str.append(" ");
                if (str.toString().length() < tot) {
                    str.insert(0, " ");
                }
            }
            return str.toString();
        }
    }

    /**
     * Pads with zeros on the left when fillLeft is true, else on the right, so "7", true, 2 gives
     * "07". Longer values are returned unchanged.
     */
    public String formatStr(String valor, boolean fillLeft, int tot) {
        String formatado = valor;
        while (formatado.length() < tot) {
            if (!fillLeft) {
                formatado += "0";
            } else {
                formatado = "0" + formatado;
            }
        }
        return formatado;
    }

    public String cutStr(String str, int tot) {
        if (str.length() > tot) {
            return str.substring(0, tot);
        }
        return str;
    }

    /**
     *
     * @param str = str para ser preenchida
     * @param max = tamanho maximo
     *
     */
    public String fillStrWith(String str, int max, String charToFill) throws Exception {
        // charToFill is appended whole, so a multi-character filler can overshoot max: "ab", 5,
        // "xy" gives "abxyxy". With an empty filler the method throws unless the string is longer
        // than max, including when its length equals max exactly.
        StringBuilder stb = new StringBuilder(str);
        if (stb.toString().length() > max) {
            return stb.toString().substring(0, max);
        } else if (charToFill.length() > 0) {
            while (stb.toString().length() < max) {
                stb.append(charToFill);
            }
        } else {
            throw new Exception("Para o usar o método fillStrWith, deve-se passar a string de preenchimento");
        }

        return stb.toString();
    }

    public boolean isValidEmail(String email) {
        // The pattern is compiled on every call. It requires a dotted domain whose last label has
        // 2 to 7 letters.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-z"
                + "A-Z]{2,7}$");
        if (email == null) {
            return false;
        }
        return pattern.matcher(email).matches();
    }

    /**
     * Gera possível modificador de formulário
     */
    public int getRandomModif() {
        Calendar c = Calendar.getInstance();
        // Concatenates zero-padded minute, second and millisecond, then parses the result. For 5
        // min, 9 s and 42 ms this gives "0509042", i.e. 509042. The largest value, 5959999, fits
        // in an int, and the values repeat every hour.
        return Integer.parseInt("" 
                + formatStr("" + c.get(Calendar.MINUTE), true, 2) // Minuto com 2 digitos
                + formatStr("" + c.get(Calendar.SECOND), true, 2) // Segundo com 2 digitos
                + formatStr("" + c.get(Calendar.MILLISECOND), true, 3)); // Milissegundo com 3 digitos
    }

    /**
     *
     * Calcula valor a partir de um percentual
     */
    public double caluleValueFromPercentual(double percentual, double well) {
        // Takes the percentage of well and rounds it HALF_UP to two places: 10% of 59.99 is 5.999,
        // returned as 6.0.
        double slectedValue = new BigDecimal((well * percentual / 100)).setScale(2, RoundingMode.HALF_UP).doubleValue();
        return slectedValue;
    }
    
    /**
     * Calcula valor liquido a partir de um percentual
     */
    public double caluleLiquidValueFromPercentual(double percentual, double all) {
        double selectedValue = new BigDecimal((all * percentual / 100)).setScale(2, RoundingMode.HALF_UP).doubleValue();
        // Only the deducted part is rounded before subtracting: 15% of 100 leaves 85.0.
        return all-selectedValue;
    }

    /**
     * Calcula percentual a partir de dois valores
     */
    public double calulePercentualFromTwoValues(double value, double percent_value) {
        // Gives the percent reduction from value down to percent_value: 200 and 150 give 100 - 75
        // = 25.0. With value 0 the double is infinite or NaN, which new BigDecimal rejects with
        // NumberFormatException.
        return new BigDecimal(100 - (percent_value / value) * 100).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

}
