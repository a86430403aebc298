/*
 * Maps card-terminal message constants to display texts in five languages through one shared
 * static table. The static block fills a HashMap once, when the enum class is initialized. Each
 * text is keyed by the constant's name, an underscore and a Language name. localize rebuilds that
 * same key from the receiving constant and its argument and reads the map, so both sides must form
 * keys in exactly the same way. After initialization the table is only read, never written.
 */
package com.sylavex;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys here come from name(), never from the ordinal. Reordering or inserting constants therefore
 * leaves these lookups unchanged. Renaming a constant changes its key in the static block and in
 * localize together, because both derive the key from name(). A constant with no put lines gets
 * null from localize in every language.
 */
public enum CardMessage {

        CARD_BLOCKED,
        CARD_NOT_ACCEPTED,
        CARD_REMOVED,
        CARD_MUTE,
        CARD_EXPIRED,
        CARD_DENIED,
        EFFECTIVE_DATE_NOT_REACHED,
        ENTER_PIN,
        LAST_PIN_TRY,
        PIN_OK,
        INCORRECT_PIN,
        PLEASE_WAIT,
        APPROVED,
        DECLINED,
        CURRENCY_DENIED,
        CARD_ERROR,
        CANCEL_DENIED,
        REFUND_DENIED,
        SIGNATURE,
        REMOVE_CARD,
        ENTRY_MODE_NOT_HANDLED,
        USE_CHIP_READER,
        USE_MAG_STRIPE,
        PROCESSING_ERROR,
        CARD_CAPTURED,
        CARD_FORBIDDEN,
        INSERT_CARD,
        SEE_PHONE,
        COLLISION,
        CONFIRM,
        AUTHORIZED_AMOUNT,
        REMAINING_AMOUNT,
        PRESENT_CARD_OR_TRY_ANOTHER_CARD,
        NFC_REFUSED,
        CANCEL_APPROVED,
        REFUND_APPROVED;

    /**
     * Flat table from a composite key to a text, e.g. "DECLINED_DE" to "ZAHLUNG ABGELEHNT". Every
     * key ends with an underscore and a two-letter Language name, so dropping its last three
     * characters gives back the constant name. That is why no two constant/language pairs share a
     * key, even though constant names contain underscores themselves. The field is declared above
     * the static block, which matters because static initializers run in textual order.
     */
    private static final Map<String, String> MESSAGES = new HashMap<>();
    static {
        // Each group below puts one constant's texts for FR, EN, DE, ES and IT, in that order.
        // HashMap.put replaces any earlier value under the same key, so if a pair were put twice,
        // the later line would win. Keys must be built with the same
        // name().concat("_").concat(...) chain that localize uses. A key written in another form,
        // such as with a different separator, would never be found.
        MESSAGES.put(CARD_BLOCKED.name().concat("_").concat(Language.FR.name()), "CARTE BLOQUEE");
        MESSAGES.put(CARD_BLOCKED.name().concat("_").concat(Language.EN.name()), "CARD BLOCKED");
        MESSAGES.put(CARD_BLOCKED.name().concat("_").concat(Language.DE.name()), "KARTE NICHT ZUGELASSEN");
        MESSAGES.put(CARD_BLOCKED.name().concat("_").concat(Language.ES.name()), "TARJETA BLOQUEADA");
        MESSAGES.put(CARD_BLOCKED.name().concat("_").concat(Language.IT.name()), "CARTA BLOCCATA");
        MESSAGES.put(CARD_NOT_ACCEPTED.name().concat("_").concat(Language.FR.name()), "CARTE INVALIDE");
        MESSAGES.put(CARD_NOT_ACCEPTED.name().concat("_").concat(Language.EN.name()), "NOT ACCEPTED");
        MESSAGES.put(CARD_NOT_ACCEPTED.name().concat("_").concat(Language.DE.name()), "KARTE UNGULTIG");
        MESSAGES.put(CARD_NOT_ACCEPTED.name().concat("_").concat(Language.ES.name()), "TARJETA INVALIDA");
        MESSAGES.put(CARD_NOT_ACCEPTED.name().concat("_").concat(Language.IT.name()), "CARTA NON VALIDA");
        MESSAGES.put(CARD_REMOVED.name().concat("_").concat(Language.FR.name()), "CARTE ARRACHEE");
        MESSAGES.put(CARD_REMOVED.name().concat("_").concat(Language.EN.name()), "PROCESSING ERROR");
        MESSAGES.put(CARD_REMOVED.name().concat("_").concat(Language.DE.name()), "KARTE ABGERISSEN");
        MESSAGES.put(CARD_REMOVED.name().concat("_").concat(Language.ES.name()), "TARJETA EXTRAIDA");
        MESSAGES.put(CARD_REMOVED.name().concat("_").concat(Language.IT.name()), "CARTA STRAPPATA");
        MESSAGES.put(CARD_MUTE.name().concat("_").concat(Language.FR.name()), "CARTE MUETTE");
        // This EN text is the same as CARD_ERROR's EN text, and the ES texts match too. Since
        // display strings repeat across constants, a shown text cannot be traced back to a single
        // constant.
        MESSAGES.put(CARD_MUTE.name().concat("_").concat(Language.EN.name()), "CARD ERROR");
        MESSAGES.put(CARD_MUTE.name().concat("_").concat(Language.DE.name()), "KARTE ANTWORTLOS");
        MESSAGES.put(CARD_MUTE.name().concat("_").concat(Language.ES.name()), "ERROR DE TARJETA");
        MESSAGES.put(CARD_MUTE.name().concat("_").concat(Language.IT.name()), "CARTA MUTA");
        MESSAGES.put(CARD_EXPIRED.name().concat("_").concat(Language.FR.name()), "CARTE PERIMEE");
        MESSAGES.put(CARD_EXPIRED.name().concat("_").concat(Language.EN.name()), "CARD EXPIRED");
        MESSAGES.put(CARD_EXPIRED.name().concat("_").concat(Language.DE.name()), "KARTE VERFALLEN");
        MESSAGES.put(CARD_EXPIRED.name().concat("_").concat(Language.ES.name()), "TARJETA CADUCADA");
        MESSAGES.put(CARD_EXPIRED.name().concat("_").concat(Language.IT.name()), "CARTA SCADUTA");
        MESSAGES.put(CARD_DENIED.name().concat("_").concat(Language.FR.name()), "CARTE REFUSEE");
        MESSAGES.put(CARD_DENIED.name().concat("_").concat(Language.EN.name()), "CARD DENIED");
        MESSAGES.put(CARD_DENIED.name().concat("_").concat(Language.DE.name()), "KARTE ABGELEHNT");
        MESSAGES.put(CARD_DENIED.name().concat("_").concat(Language.ES.name()), "TARJETA RECHAZADA");
        MESSAGES.put(CARD_DENIED.name().concat("_").concat(Language.IT.name()), "CARTA RIFIUTATA");
        // Text lengths vary widely between languages, e.g. 16 characters for FR against 26 for EN
        // here. Neither the static block nor localize checks or limits length.
        MESSAGES.put(EFFECTIVE_DATE_NOT_REACHED.name().concat("_").concat(Language.FR.name()), "DATE DEBUT INVAL");
        MESSAGES.put(EFFECTIVE_DATE_NOT_REACHED.name().concat("_").concat(Language.EN.name()), "EFFECTIVE DATE NOT REACHED");
        MESSAGES.put(EFFECTIVE_DATE_NOT_REACHED.name().concat("_").concat(Language.DE.name()), "ANFANGSDATUM UNGULTIG");
        MESSAGES.put(EFFECTIVE_DATE_NOT_REACHED.name().concat("_").concat(Language.ES.name()), "FECHA DE INICIO NO VALIDA");
        MESSAGES.put(EFFECTIVE_DATE_NOT_REACHED.name().concat("_").concat(Language.IT.name()), "DATA INIZIALE NON VALIDA");
        MESSAGES.put(ENTER_PIN.name().concat("_").concat(Language.FR.name()), "SAISIR CODE");
        MESSAGES.put(ENTER_PIN.name().concat("_").concat(Language.EN.name()), "ENTER PIN");
        MESSAGES.put(ENTER_PIN.name().concat("_").concat(Language.DE.name()), "GEHEIMZAHL");
        MESSAGES.put(ENTER_PIN.name().concat("_").concat(Language.ES.name()), "INTRODUZCA PIN");
        MESSAGES.put(ENTER_PIN.name().concat("_").concat(Language.IT.name()), "CODICE SEGRETO");
        MESSAGES.put(LAST_PIN_TRY.name().concat("_").concat(Language.FR.name()), "DERNIER ESSAI");
        MESSAGES.put(LAST_PIN_TRY.name().concat("_").concat(Language.EN.name()), "LAST PIN TRY");
        MESSAGES.put(LAST_PIN_TRY.name().concat("_").concat(Language.DE.name()), "LETZTE EINGABE");
        MESSAGES.put(LAST_PIN_TRY.name().concat("_").concat(Language.ES.name()), "ULTIMO INTENTO");
        MESSAGES.put(LAST_PIN_TRY.name().concat("_").concat(Language.IT.name()), "ULTIMA PROVA");
        MESSAGES.put(PIN_OK.name().concat("_").concat(Language.FR.name()), "CODE BON");
        MESSAGES.put(PIN_OK.name().concat("_").concat(Language.EN.name()), "PIN OK");
        MESSAGES.put(PIN_OK.name().concat("_").concat(Language.DE.name()), "GEHEIMZAHL KORREKT");
        MESSAGES.put(PIN_OK.name().concat("_").concat(Language.ES.name()), "PIN CORRECTO");
        MESSAGES.put(PIN_OK.name().concat("_").concat(Language.IT.name()), "CODICE VALIDO");
        MESSAGES.put(INCORRECT_PIN.name().concat("_").concat(Language.FR.name()), "CODE FAUX");
        MESSAGES.put(INCORRECT_PIN.name().concat("_").concat(Language.EN.name()), "INCORRECT PIN");
        MESSAGES.put(INCORRECT_PIN.name().concat("_").concat(Language.DE.name()), "GEHEIMZAHL FALSCH");
        MESSAGES.put(INCORRECT_PIN.name().concat("_").concat(Language.ES.name()), "ERROR DE PIN");
        MESSAGES.put(INCORRECT_PIN.name().concat("_").concat(Language.IT.name()), "CODICE ERRATO");
        MESSAGES.put(PLEASE_WAIT.name().concat("_").concat(Language.FR.name()), "PATIENTEZ");
        MESSAGES.put(PLEASE_WAIT.name().concat("_").concat(Language.EN.name()), "PLEASE WAIT");
        MESSAGES.put(PLEASE_WAIT.name().concat("_").concat(Language.DE.name()), "BITTE WARTEN");
        MESSAGES.put(PLEASE_WAIT.name().concat("_").concat(Language.ES.name()), "ESPERE");
        MESSAGES.put(PLEASE_WAIT.name().concat("_").concat(Language.IT.name()), "ASPETTATE");
        MESSAGES.put(APPROVED.name().concat("_").concat(Language.FR.name()), "PAIEMENT ACCEPTE");
        MESSAGES.put(APPROVED.name().concat("_").concat(Language.EN.name()), "APPROVED");
        MESSAGES.put(APPROVED.name().concat("_").concat(Language.DE.name()), "ZAHLUNG ERFOLGT");
        MESSAGES.put(APPROVED.name().concat("_").concat(Language.ES.name()), "OPERACION ACEPTADA");
        MESSAGES.put(APPROVED.name().concat("_").concat(Language.IT.name()), "PAGAMENTO ACCETTATO");
        MESSAGES.put(DECLINED.name().concat("_").concat(Language.FR.name()), "PAIEMENT REFUSE");
        MESSAGES.put(DECLINED.name().concat("_").concat(Language.EN.name()), "DECLINED");
        MESSAGES.put(DECLINED.name().concat("_").concat(Language.DE.name()), "ZAHLUNG ABGELEHNT");
        MESSAGES.put(DECLINED.name().concat("_").concat(Language.ES.name()), "OPERACION RECHAZADA");
        MESSAGES.put(DECLINED.name().concat("_").concat(Language.IT.name()), "PAGAMENTO RIFIUTATO");
        MESSAGES.put(CURRENCY_DENIED.name().concat("_").concat(Language.FR.name()), "MONNAIE REFUSEE");
        MESSAGES.put(CURRENCY_DENIED.name().concat("_").concat(Language.EN.name()), "CURRENCY DENIED");
        MESSAGES.put(CURRENCY_DENIED.name().concat("_").concat(Language.DE.name()), "WAHRUNG ABGELEHNT");
        MESSAGES.put(CURRENCY_DENIED.name().concat("_").concat(Language.ES.name()), "DIVISA NO VALIDA");
        MESSAGES.put(CURRENCY_DENIED.name().concat("_").concat(Language.IT.name()), "DIVISA NO VALIDA");
        MESSAGES.put(CARD_ERROR.name().concat("_").concat(Language.FR.name()), "INCIDENT CARTE");
        MESSAGES.put(CARD_ERROR.name().concat("_").concat(Language.EN.name()), "CARD ERROR");
        MESSAGES.put(CARD_ERROR.name().concat("_").concat(Language.DE.name()), "KARTENFEHLER");
        MESSAGES.put(CARD_ERROR.name().concat("_").concat(Language.ES.name()), "ERROR DE TARJETA");
        MESSAGES.put(CARD_ERROR.name().concat("_").concat(Language.IT.name()), "ERRORE CARTA");
        MESSAGES.put(CANCEL_DENIED.name().concat("_").concat(Language.FR.name()), "ANNUL REFUSEE");
        MESSAGES.put(CANCEL_DENIED.name().concat("_").concat(Language.EN.name()), "CANCEL DENIED");
        MESSAGES.put(CANCEL_DENIED.name().concat("_").concat(Language.DE.name()), "STORNO NICHT MOGLICH");
        MESSAGES.put(CANCEL_DENIED.name().concat("_").concat(Language.ES.name()), "CANCELACION RECHAZADA");
        MESSAGES.put(CANCEL_DENIED.name().concat("_").concat(Language.IT.name()), "CANCELLAZIONE RIFIUTATA");
        MESSAGES.put(REFUND_DENIED.name().concat("_").concat(Language.FR.name()), "CREDIT REFUSE");
        MESSAGES.put(REFUND_DENIED.name().concat("_").concat(Language.EN.name()), "REFUND DENIED");
        MESSAGES.put(REFUND_DENIED.name().concat("_").concat(Language.DE.name()), "GUTSCHRIFT NICHT MOGLICH");
        MESSAGES.put(REFUND_DENIED.name().concat("_").concat(Language.ES.name()), "CREDITO RECHAZADO");
        MESSAGES.put(REFUND_DENIED.name().concat("_").concat(Language.IT.name()), "CREDITO RIFIUTATO");
        // Identical texts under different keys, as FR and EN here, are separate map entries, so
        // editing one leaves the other unchanged.
        MESSAGES.put(SIGNATURE.name().concat("_").concat(Language.FR.name()), "SIGNATURE");
        MESSAGES.put(SIGNATURE.name().concat("_").concat(Language.EN.name()), "SIGNATURE");
        MESSAGES.put(SIGNATURE.name().concat("_").concat(Language.DE.name()), "UNTERSCHRIFT");
        MESSAGES.put(SIGNATURE.name().concat("_").concat(Language.ES.name()), "FIRMA");
        MESSAGES.put(SIGNATURE.name().concat("_").concat(Language.IT.name()), "FIRMA");
        MESSAGES.put(REMOVE_CARD.name().concat("_").concat(Language.FR.name()), "RETIREZ CARTE");
        MESSAGES.put(REMOVE_CARD.name().concat("_").concat(Language.EN.name()), "REMOVE CARD");
        MESSAGES.put(REMOVE_CARD.name().concat("_").concat(Language.DE.name()), "BITTE KARTE ENTNEHMEN");
        MESSAGES.put(REMOVE_CARD.name().concat("_").concat(Language.ES.name()), "RETIRE SU TARJETA");
        MESSAGES.put(REMOVE_CARD.name().concat("_").concat(Language.IT.name()), "RITIRARE LA CARTA");
        MESSAGES.put(ENTRY_MODE_NOT_HANDLED.name().concat("_").concat(Language.FR.name()), "MODE LECTURE NON GERE");
        MESSAGES.put(ENTRY_MODE_NOT_HANDLED.name().concat("_").concat(Language.EN.name()), "ENTRY MODE NOT HANDLED");
        MESSAGES.put(ENTRY_MODE_NOT_HANDLED.name().concat("_").concat(Language.DE.name()), "VORGANG NICHT MOGLICH");
        MESSAGES.put(ENTRY_MODE_NOT_HANDLED.name().concat("_").concat(Language.ES.name()), "MODO LECTURA NO ACEPTADO");
        MESSAGES.put(ENTRY_MODE_NOT_HANDLED.name().concat("_").concat(Language.IT.name()), "MODO LETTURA NON GESTITO");
        // Example key: USE_CHIP_READER with Language.ES gives "USE_CHIP_READER_ES", which maps to
        // "LECTURA CHIP".
        MESSAGES.put(USE_CHIP_READER.name().concat("_").concat(Language.FR.name()), "LECTURE PUCE");
        MESSAGES.put(USE_CHIP_READER.name().concat("_").concat(Language.EN.name()), "USE CHIP READER");
        MESSAGES.put(USE_CHIP_READER.name().concat("_").concat(Language.DE.name()), "CHIPLESER BENUTZEN");
        MESSAGES.put(USE_CHIP_READER.name().concat("_").concat(Language.ES.name()), "LECTURA CHIP");
        MESSAGES.put(USE_CHIP_READER.name().concat("_").concat(Language.IT.name()), "LETTURA CHIP");
        MESSAGES.put(USE_MAG_STRIPE.name().concat("_").concat(Language.FR.name()), "LECTURE PISTE");
        MESSAGES.put(USE_MAG_STRIPE.name().concat("_").concat(Language.EN.name()), "USE MAG STRIPE");
        MESSAGES.put(USE_MAG_STRIPE.name().concat("_").concat(Language.DE.name()), "MAGNETSTREIFE BENUTZEN");
        MESSAGES.put(USE_MAG_STRIPE.name().concat("_").concat(Language.ES.name()), "LECTURA BANDA MAGNETICA");
        MESSAGES.put(USE_MAG_STRIPE.name().concat("_").concat(Language.IT.name()), "LETTURA BANDA MAGNETICA");
        MESSAGES.put(PROCESSING_ERROR.name().concat("_").concat(Language.FR.name()), "INCIDENT TECHNIQUE");
        MESSAGES.put(PROCESSING_ERROR.name().concat("_").concat(Language.EN.name()), "PROCESSING ERROR");
        MESSAGES.put(PROCESSING_ERROR.name().concat("_").concat(Language.DE.name()), "TECHNISCHER FEHLER");
        MESSAGES.put(PROCESSING_ERROR.name().concat("_").concat(Language.ES.name()), "PROBLEMA TECNICO");
        MESSAGES.put(PROCESSING_ERROR.name().concat("_").concat(Language.IT.name()), "INCIDENTE TECNICO");
        MESSAGES.put(CARD_CAPTURED.name().concat("_").concat(Language.FR.name()), "CARTE CAPTUREE");
        MESSAGES.put(CARD_CAPTURED.name().concat("_").concat(Language.EN.name()), "CARD CAPTURED");
        MESSAGES.put(CARD_CAPTURED.name().concat("_").concat(Language.DE.name()), "KARTE EINBEHALTEN");
        MESSAGES.put(CARD_CAPTURED.name().concat("_").concat(Language.ES.name()), "TARJETA NO DEVUELTA");
        MESSAGES.put(CARD_CAPTURED.name().concat("_").concat(Language.IT.name()), "CARTA RITIRATA");
        MESSAGES.put(INSERT_CARD.name().concat("_").concat(Language.FR.name()), "INSEREZ CARTE");
        MESSAGES.put(INSERT_CARD.name().concat("_").concat(Language.EN.name()), "INSERT CARD");
        MESSAGES.put(INSERT_CARD.name().concat("_").concat(Language.DE.name()), "KARTE EINLEGEN");
        MESSAGES.put(INSERT_CARD.name().concat("_").concat(Language.ES.name()), "INSERTE LA TARJETA");
        MESSAGES.put(INSERT_CARD.name().concat("_").concat(Language.IT.name()), "INSERIRE LA CARTA");
        // The \n splits this text into two lines. localize returns the string as stored, so the
        // caller receives the embedded line feed and decides how to render it.
        MESSAGES.put(SEE_PHONE.name().concat("_").concat(Language.FR.name()), "VOIR LES INSTRUCTIONS\nSUR VOTRE TELEPHONE");
        MESSAGES.put(SEE_PHONE.name().concat("_").concat(Language.EN.name()), "SEE PHONE");
        MESSAGES.put(SEE_PHONE.name().concat("_").concat(Language.DE.name()), "VOIR LES INSTRUCTIONS\nSUR VOTRE TELEPHONE");
        MESSAGES.put(SEE_PHONE.name().concat("_").concat(Language.ES.name()), "VOIR LES INSTRUCTIONS\nSUR VOTRE TELEPHONE");
        MESSAGES.put(SEE_PHONE.name().concat("_").concat(Language.IT.name()), "VOIR LES INSTRUCTIONS\nSUR VOTRE TELEPHONE");
        MESSAGES.put(COLLISION.name().concat("_").concat(Language.FR.name()), "PRESENTEZ UNE\nSEULE CARTE");
        MESSAGES.put(COLLISION.name().concat("_").concat(Language.EN.name()), "PRESENT ONE\nCARD ONLY");
        MESSAGES.put(COLLISION.name().concat("_").concat(Language.DE.name()), "PRESENTEZ UNE\nSEULE CARTE");
        MESSAGES.put(COLLISION.name().concat("_").concat(Language.ES.name()), "PRESENTEZ UNE\nSEULE CARTE");
        MESSAGES.put(COLLISION.name().concat("_").concat(Language.IT.name()), "PRESENTEZ UNE\nSEULE CARTE");
        // Texts in this group end with a space and a question mark. Values are returned verbatim,
        // with no trimming or formatting.
        MESSAGES.put(CONFIRM.name().concat("_").concat(Language.FR.name()), "VALIDATION CLIENT ?");
        MESSAGES.put(CONFIRM.name().concat("_").concat(Language.EN.name()), "CARDHOLDER CONFIRM ?");
        MESSAGES.put(CONFIRM.name().concat("_").concat(Language.DE.name()), "KARTENHALTER BESTATIGEN ?");
        MESSAGES.put(CONFIRM.name().concat("_").concat(Language.ES.name()), "CONFIRMAR TITULAR DE TARJETA ?");
        MESSAGES.put(CONFIRM.name().concat("_").concat(Language.IT.name()), "CONFERMA TITOLO DI CARTA ?");
        MESSAGES.put(AUTHORIZED_AMOUNT.name().concat("_").concat(Language.FR.name()), "MONTANT AUTORIS\u00c9");
        MESSAGES.put(AUTHORIZED_AMOUNT.name().concat("_").concat(Language.EN.name()), "AUTHORIZED AMOUNT");
        MESSAGES.put(AUTHORIZED_AMOUNT.name().concat("_").concat(Language.DE.name()), "BERECHTIGTEN BETRAG");
        MESSAGES.put(AUTHORIZED_AMOUNT.name().concat("_").concat(Language.ES.name()), "CANTIDAD AUTORIZADA");
        MESSAGES.put(AUTHORIZED_AMOUNT.name().concat("_").concat(Language.IT.name()), "IMPORTO AUTORIZZATO");
        // Like AUTHORIZED_AMOUNT, this constant stores only a label. localize takes no amount
        // argument, so any figure shown beside it has to be joined outside this enum.
        MESSAGES.put(REMAINING_AMOUNT.name().concat("_").concat(Language.FR.name()), "RESTE A PAYER");
        MESSAGES.put(REMAINING_AMOUNT.name().concat("_").concat(Language.EN.name()), "LEFT TO PAY");
        MESSAGES.put(REMAINING_AMOUNT.name().concat("_").concat(Language.DE.name()), "REST ZU BEZAHLEN");
        MESSAGES.put(REMAINING_AMOUNT.name().concat("_").concat(Language.ES.name()), "SE QUEDA A PAGAR");
        MESSAGES.put(REMAINING_AMOUNT.name().concat("_").concat(Language.IT.name()), "RIMANE DA PAGARE");
        // Builds the key "PRESENT_CARD_OR_TRY_ANOTHER_CARD_FR". The underscores inside the
        // constant name stay in the key, and the language still forms the last three characters.
        MESSAGES.put(PRESENT_CARD_OR_TRY_ANOTHER_CARD.name().concat("_").concat(Language.FR.name()), "PRESENTEZ CARTE OU\nESSAYEZ UNE AUTRE CARTE");
        MESSAGES.put(PRESENT_CARD_OR_TRY_ANOTHER_CARD.name().concat("_").concat(Language.EN.name()), "INSERT, SWIPE OR\nTRY ANOTHER CARD");
        // The DE text holds two line feeds and splits into three lines, while the other languages
        // here split into two. The line count varies by language as well as by constant.
        MESSAGES.put(PRESENT_CARD_OR_TRY_ANOTHER_CARD.name().concat("_").concat(Language.DE.name()), "KARTE EINLEGEN ODER\nVERSUCHEN EINE\nANDERE KARTE");
        MESSAGES.put(PRESENT_CARD_OR_TRY_ANOTHER_CARD.name().concat("_").concat(Language.ES.name()), "INSERTE LA TARJETA O\nPRUEBE OTRA TARJETA");
        MESSAGES.put(PRESENT_CARD_OR_TRY_ANOTHER_CARD.name().concat("_").concat(Language.IT.name()), "INSERIRE LA CARTA O\nPROVARE UN'ALTRA CARTA");
        // NFC_REFUSED is two lines in FR, DE, ES and IT but a single line in EN. One constant can
        // change shape depending on the Language passed to localize.
        MESSAGES.put(NFC_REFUSED.name().concat("_").concat(Language.FR.name()), "PAIEMENT SANS\nCONTACT REFUSE");
        MESSAGES.put(NFC_REFUSED.name().concat("_").concat(Language.EN.name()), "NFC REFUSED");
        MESSAGES.put(NFC_REFUSED.name().concat("_").concat(Language.DE.name()), "KONTAKT ZAHLUNG\nABGELEHNT");
        MESSAGES.put(NFC_REFUSED.name().concat("_").concat(Language.ES.name()), "OPERACION SIN\nCONTACTO RECHAZADA");
        MESSAGES.put(NFC_REFUSED.name().concat("_").concat(Language.IT.name()), "PAGAMENTO RIFIUTATO\nSENZA TOCCO");
        MESSAGES.put(CANCEL_APPROVED.name().concat("_").concat(Language.FR.name()), "ANNULATION ACCEPTEE");
        MESSAGES.put(CANCEL_APPROVED.name().concat("_").concat(Language.EN.name()), "CANCEL APPROVED");
        MESSAGES.put(CANCEL_APPROVED.name().concat("_").concat(Language.DE.name()), "STORNIERUNG ERFOLGT");
        MESSAGES.put(CANCEL_APPROVED.name().concat("_").concat(Language.ES.name()), "CANCELACION ACEPTADA");
        MESSAGES.put(CANCEL_APPROVED.name().concat("_").concat(Language.IT.name()), "CANCELLAZIONE ACCETTATO");
        // Last group of the block. Once the enum class has finished initializing, the map holds
        // everything it will ever contain.
        MESSAGES.put(REFUND_APPROVED.name().concat("_").concat(Language.FR.name()), "CREDIT ACCEPTE");
        MESSAGES.put(REFUND_APPROVED.name().concat("_").concat(Language.EN.name()), "REFUND APPROVED");
        MESSAGES.put(REFUND_APPROVED.name().concat("_").concat(Language.DE.name()), "GUTSCHRIFT ERFOLGT");
        MESSAGES.put(REFUND_APPROVED.name().concat("_").concat(Language.ES.name()), "CREDITO ACEPTADA");
        MESSAGES.put(REFUND_APPROVED.name().concat("_").concat(Language.IT.name()), "CREDITO ACCETTATO");
    }

    /**
     * Returns this constant's text in the given language by building the same composite key as the
     * static block and reading MESSAGES. A pair that was never put yields null from HashMap.get,
     * and no other language is substituted. A null argument throws NullPointerException at
     * language.name() before the map is read. The method has no side effects.
     */
    public final String localize(Language language) {
        // Example: APPROVED.localize(Language.IT) builds "APPROVED" + "_" + "IT" = "APPROVED_IT"
        // and returns "PAGAMENTO ACCETTATO". With Language.EN it builds "APPROVED_EN" and returns
        // "APPROVED".
        return MESSAGES.get(this.name().concat("_").concat(language.name()));
    }
}
