/*
 * Gathers the constants shared by the program: request-type names such as GetData and Reprint,
 * French display messages, key names, timeout settings, XML element names and message type names.
 * Most fields are private static and not final, so only code inside this class can read them. The
 * XML strings are visible to the package, and the two int defaults and five message type strings
 * at the end are public. The only logic is in the message type strings, which are read from an
 * enumeration when the class is first initialized.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageTypeEnumeration;

/**
 * Declared final so it cannot be subclassed; it declares no constructor, so the compiler's default
 * public one still allows instances, although every field is static.
 */
public final class AppConstants {

	
	/**
	 * Request names are plain strings, so any comparison with them is case-sensitive and needs the
	 * exact spelling, for example Reset and not RESET, or OpenTransactionAndTRM with TRM in
	 * capitals.
	 */
	private static String getDataRequest = "GetData";
	private static String reprintRequest = "Reprint";
	private static String openTransactionRequest = "OpenTransaction";
	private static String terminalRiskRequest = "TerminalRiskManagement";
	private static String authorizationRequest = "Authorization";
	private static String completionRequest = "Completion";
	private static String hardwareReportRequest = "HardwareReport";
	private static String openTransactionAndTrmRequest = "OpenTransactionAndTRM";
	private static String reconciliationReportRequest = "ReconciliationReport";
	private static String processNfcRequest = "ProcessNFC";
	private static String summaryReportRequest = "SummaryReport";
	private static String resetRequest = "Reset";
	private static String changeRequest = "Change";
	/**
	 * The flag is the string "1", not the int 1, so it must be compared as text with equals;
	 * defaultFlag below holds the same number as an int.
	 */
	private static String flagOn = "1";
	private static String productionMode = "Production";
	private static String kernelName = "KERNEL";
	/**
	 * Each of these three file names is a bare name, and the string carries no folder or
	 * extension.
	 */
	private static String emvIccAidFile = "EMV_ICC_AID_PosMate";
	private static String emvIccKeyFile = "EMV_ICC_Key_PosMate";
	private static String ctclParametersFile = "CTCL_SPm2x_Parameters";
	private static String currency = "Currency";
	private static String terminalConfig = "TerminalConfig";
	private static String forbiddenProducts = "ForbiddenProducts";
	private static String card = "Card";
	private static String qrCode = "QRCode";
	/**
	 * From here the msg fields hold user-facing French text, mostly upper case without accents,
	 * such as PATIENTEZ; a few mixed-case ones, like Choix commerçant, keep an accented letter, so
	 * whatever shows them must handle characters beyond plain ASCII.
	 */
	private static String msgPatientez = "PATIENTEZ";
	private static String msgChoixClient = "Choix client";
	private static String msgSignature = "SIGNATURE";
	private static String msgCardBlocked = "CARTE BLOQUEE";
	private static String msgCardIncident = "INCIDENT CARTE";
	private static String msgTechnicalProblem = "PROBLEME TECHNIQUE";
	private static String msgTimeoutExpired = "DELAI ATTENTE ECHU";
	private static String msgAutoCall = "APPEL AUTO ?";
	private static String msgForcing = "FORCAGE ?";
	private static String msgPhoneCall = "APPEL PHONIE ?";
	/**
	 * The embedded \n splits this text into two lines, Phonie and (autorisation) ?, wherever it is
	 * rendered; msgValidateSecondTicket, msgPinEntryInProgress, msgCustomerChoiceInProgress and
	 * msgLanguageEntryInProgress use the same pattern.
	 */
	private static String msgPhonieAuthorization = "Phonie\n(autorisation) ?";
	private static String msgAutoNumber = "NUM AUTO ?";
	private static String msgAbandon = "ABANDON";
	private static String msgAuthInProgress = "AUTOR EN COURS";
	private static String msgTechnicalIncident = "INCID TECHNIQUE";
	private static String msgPaymentAccepted = "PAIEMENT ACCEPTE";
	private static String msgCancellationAccepted = "ANNULATION ACCEPTEE";
	private static String msgCreditAccepted = "CREDIT ACCEPTE";
	private static String msgPaymentRefused = "PAIEMENT REFUSE";
	private static String msgRecordIncident = "ENREGIS INCIDENT";
	private static String msgPrinting = "IMPRESSION";
	private static String msgAppDisabled = "APPLI DESACTIVE";
	private static String msgCallTelecollection = "APPEL TELECOL";
	private static String msgCallDownload = "APPEL TELECH";
	private static String msgCallTelepar = "APPEL TELEPAR";
	private static String msgCallMaintainer = "APPEL MAINTENEUR";
	private static String msgTelecollectionInProgress = "TELECOL EN COURS";
	private static String msgTeleparInProgress = "TELEPAR EN COURS";
	private static String msgMerchantChoice = "Choix commerçant";
	private static String msgPaymentAmount = "MONTANT DU PAIEMENT";
	private static String msgComplementAmount = "MONTANT DU COMPLEMENT";
	private static String msgPrintIncident = "INCID IMPRESSION";
	private static String msgTransTypeRefused = "TYPE TRANS REFUS";
	private static String msgCurrencyRefused = "MONNAIE REFUSEE";
	private static String msgCardTorn = "CARTE ARRACHEE";
	private static String msgTestCard = "CARTE DE TEST";
	private static String msgCardForbidden = "CARTE INTERDITE";
	private static String msgCardInvalid = "CARTE INVALIDE";
	private static String msgValidateSecondTicket = "VALIDER POUR\nDEUXIEME TICKET";
	private static String msgPrintError = "ERREUR PENDANT l'IMPRESSION";
	private static String msgCaptureCard = "CAPTURER CARTE";
	private static String msgDeferredDebit = "DEBIT DIFFERE ?";
	private static String msgSilentCard = "CARTE MUETTE";
	private static String msgInvalidStartDate = "DATE DEBUT INVAL";
	private static String msgCardRefused = "CARTE REFUSEE";
	private static String msgCardExpired = "CARTE PERIMEE";
	private static String msgChipReading = "LECTURE PUCE";
	private static String msgIssuerRefusal = "REFUS EMETTEUR";
	private static String msgHolderRefusal = "REFUS PORTEUR";
	private static String msgAuthFailed = "ECHEC AUTOR";
	private static String msgAuthorizationFailed = "ECHEC AUTORISATION";
	private static String msgValidity = "VALIDEZ";
	private static String msgCancellationRefused = "ANNUL REFUSEE";
	private static String msgCreditRefused = "CREDIT REFUSE";
	private static String msgCardNotRead = "CARTE NON LUE";
	private static String msgPinEntryInProgress = "SAISIE CODE\nEN COURS";
	private static String msgRemoveCard = "RETIREZ CARTE";
	/**
	 * Ends with a line break after EN COURS..., so the text is two lines followed by a final
	 * newline.
	 */
	private static String msgUpdateInProgress = "MISE A JOUR DE L'APPLICATION\nEN COURS...\n";
	/**
	 * Unlike the short capitalized prompts, the next messages are full French sentences with
	 * accented letters, and several end with a question mark that asks the user to confirm.
	 */
	private static String msgAuthenticationFailed = "L'authentification d'un message entre le serveur et le lecteur de carte a échoué.";
	private static String msgDuplicateTransaction = "Transaction en double, souhaitez vous poursuivre ?";
	private static String msgConfirmTerminalUpdate = "Voulez vous procéder à la mise à jour du terminal ?";
	/**
	 * Holds exactly the same text as msgConfirmTerminalUpdate, so a comparison with equals cannot
	 * tell the two apart.
	 */
	private static String msgConfirmTerminalUpdateAgain = "Voulez vous procéder à la mise à jour du terminal ?";
	private static String msgLoadingProgram = "Chargement du programme dans le lecteur, ne pas fermer l'application s.v.p...";
	/**
	 * View_Transaction and View_Session use an underscore, unlike the camelCase key strings that
	 * follow.
	 */
	private static String viewTransaction = "View_Transaction";
	private static String viewSession = "View_Session";
	/**
	 * Key strings for transaction records; string keys only match character for character, so the
	 * text must stay exactly as written, including the spelling transactionAmountFormated and the
	 * GMT in transactionSystemGMTTimeMS.
	 */
	private static String transactionSystemTimeKey = "transactionSystemGMTTimeMS";
	private static String merchantTransactionIdKey = "merchantTransactionIdentifier";
	private static String transactionTypeKey = "transactionType";
	private static String transactionAmountFormattedKey = "transactionAmountFormated";
	private static String transactionStatusKey = "transactionStatus";
	private static String transactionLocalTimeKey = "transactionAppliLocalTime";
	private static String loginKey = "login";
	private static String schemeKey = "scheme";
	private static String terminalKey = "terminal";
	private static String realisationModeKey = "realisationMode";
	private static String transactionUploadStatusKey = "transactionUploadStatus";
	private static String transactionAmountKey = "transactionAmount";
	private static String transactionCurrencyKey = "transactionCurrencyAlpha";
	/**
	 * The session keys follow the same pattern as the transaction ones: sessionSystemGMTTimeMS
	 * mirrors transactionSystemGMTTimeMS and sessionAppliLocalTime mirrors
	 * transactionAppliLocalTime.
	 */
	private static String sessionSystemTimeKey = "sessionSystemGMTTimeMS";
	private static String sessionLocalTimeKey = "sessionAppliLocalTime";
	/**
	 * More French status messages; ECHEC marks a failure, as in ECHEC TELECH, and EN COURS an
	 * operation in progress.
	 */
	private static String msgDownloadInProgress = "TELECHARGEMENT EN COURS";
	private static String msgTelecollectionFailed = "ECHEC TELECOL";
	private static String msgDownloadFailed = "ECHEC TELECH";
	private static String msgTeleparFailed = "ECHEC TELEPAR";
	private static String msgFileFull = "FICHIER PLEIN";
	private static String msgFileEmpty = "FICHIER VIDE";
	private static String msgPortInUse = "PORT UTILISE";
	private static String msgActivationImpossible = "ACTIVATION IMPOSSIBLE";
	private static String msgCardNumberPrompt = "Numero de carte";
	private static String msgInvalidPan = "PAN INVALIDE";
	private static String msgInvalidCvv = "CVV INVALIDE";
	private static String msgExpiryDatePrompt = "Date de fin de validite";
	/**
	 * (MMAA) is the French format hint for the expiry date: two digits for the month (mois), then
	 * two for the year (année). It goes with msgExpiryDatePrompt.
	 */
	private static String msgExpiryFormat = "(MMAA)";
	private static String msgInvalidDate = "DATE INVALIDE";
	private static String msgCvvPrompt = "Code CVV";
	private static String msgEnterReferenceNumber = "ENTRER NUMERO DE DOSSIER / RRN";
	/**
	 * Holds exactly the same text as msgEnterReferenceNumber, so the two are equal under equals.
	 */
	private static String msgEnterReferenceNumberAgain = "ENTRER NUMERO DE DOSSIER / RRN";
	private static String msgCustomerChoiceInProgress = "CHOIX CLIENT\nEN COURS";
	private static String msgLanguageEntryInProgress = "SAISIE LANGUE\nEN COURS";
	/**
	 * Each language label is written in that language's own name; Deutsche and Espanol are stored
	 * exactly as shown, without accents.
	 */
	private static String languageFrench = "Francais";
	private static String languageEnglish = "English";
	private static String languageGerman = "Deutsche";
	private static String languageItalian = "Italiano";
	private static String languageSpanish = "Espanol";
	private static String msgInsertCard = "INSEREZ CARTE";
	private static String msgPresentCard = "PRESENTEZ CARTE";
	/**
	 * These CLI_ prefixed strings are key names, not the access code or algorithm values
	 * themselves.
	 */
	private static String menuAccessCodeKey = "CLI_MenuAccessCode";
	private static String menuAccessCodeAlgoKey = "CLI_MenuAccessCodeAlgo1";
	private static String menuLabel = "MENU";
	private static String msgIdentifierCode = "Identifiant / Code";
	/**
	 * The summary keys come in pairs, a count key starting with nb and a total key starting with
	 * totalAmount, for debit, refund and reversal debit.
	 */
	private static String applicationIdentifierKey = "applicationIdentifier";
	private static String sessionNumberKey = "sessionNumber";
	private static String statusKey = "status";
	private static String debitCountKey = "nbDebit";
	private static String totalDebitAmountKey = "totalAmountDebit";
	private static String refundCountKey = "nbRefund";
	private static String totalRefundAmountKey = "totalAmountRefund";
	private static String reversalDebitCountKey = "nbReversalDebit";
	private static String totalReversalDebitAmountKey = "totalAmountReversalDebit";
	/**
	 * Each CLI_ key is followed by its value field: CIT, PET and AVT pair with "60", TBT with
	 * "15", MAT with "300" and IMT with "2". The values are strings, so they must be parsed before
	 * any arithmetic.
	 */
	private static String citKey = "CLI_CIT";
	private static String citTimeout = "60";
	private static String petKey = "CLI_PET";
	private static String petTimeout = "60";
	private static String avtKey = "CLI_AVT";
	private static String avtTimeout = "60";
	private static String tbtKey = "CLI_TBT";
	private static String tbtTimeout = "15";
	private static String matKey = "CLI_MAT";
	private static String matTimeout = "300";
	private static String imtKey = "CLI_IMT";
	private static String imtTimeout = "2";
	/**
	 * lastURL and timeGAP end in capitals, which a case-sensitive lookup must match exactly.
	 */
	private static String loginResponseKey = "loginResponse";
	private static String lastUrlKey = "lastURL";
	private static String timeGapKey = "timeGAP";
	private static String dukptActivationKey = "CLI_DukptActivation";
	private static String noMerchantCardKey = "CLI_NoMerchantCard";
	/**
	 * The XML strings from here have no access modifier, so classes in the com.sylavex package can
	 * read them and classes outside it cannot.
	 */
	static String schemasNamespace = "http://www.acme.example/nepweb/schemas";
	/**
	 * These two hold the key text wrapped in literal double quotes: quotedXmlRequest is the 12
	 * characters "xmlRequest", two more than xmlRequestKey, so the two strings are never equal.
	 */
	static String quotedXmlRequest = "\"xmlRequest\"";
	static String quotedXmlZlaRequest = "\"xmlZLARequest\"";
	/**
	 * The element names begin with a capital X, as in XmlRequest, while the keys below begin with
	 * a lower-case x, so the two sets cannot stand in for each other under case-sensitive
	 * matching.
	 */
	static String xmlRequestElement = "XmlRequest";
	static String xmlZlaRequestElement = "XmlZLARequest";
	static String xmlRequestKey = "xmlRequest";
	static String xmlZlaRequestKey = "xmlZLARequest";
	static String xmlResponseKey = "xmlResponse";
	static String xmlZlaResponseKey = "xmlZLAResponse";
	/**
	 * Model name strings; one four-character value is the start of a five-character one, so a
	 * startsWith check would confuse the two, while equals keeps them apart.
	 */
	private static String posMateModel = "PosMate";
	private static String spm20Model = "SPm20";
	private static String spm2Model = "SPm2";
	private static String spm3Model = "SPm3";
	private static String androidPlatform = "Android";
	private static String fx100Model = "FX100";
	private static String versionString = "1.1.2";
	/**
	 * Login, ReprintLastTrs and Report close the request-name strings begun at the top of the
	 * class.
	 */
	private static String loginRequest = "Login";
	private static String reprintLastTransaction = "ReprintLastTrs";
	private static String reportRequest = "Report";

	/**
	 * Public, static and not final, so any class can reassign defaultFlag or defaultTimeout at run
	 * time, and every reader in the same class loader then sees the new value.
	 */
	public static int defaultFlag = 1;
	public static int defaultTimeout = 90000;
	/**
	 * These five are public final but computed from MessageTypeEnumeration when the class is
	 * initialized, so they are not compile-time constants: they cannot be case labels in a switch,
	 * and their text is whatever that enumeration's toString returns.
	 */
	public static final String debitMessageType = MessageTypeEnumeration.DEBIT.toString();
	public static final  String debitDifferedMessageType = MessageTypeEnumeration.DEBIT_DIFFERED.toString();
	public static final String refundMessageType = MessageTypeEnumeration.REFUND.toString();
	public static final String reversalMessageType = MessageTypeEnumeration.REVERSAL.toString();
	public static final String initialReservationMessageType = MessageTypeEnumeration.INITIAL_RESERVATION.toString();
}
