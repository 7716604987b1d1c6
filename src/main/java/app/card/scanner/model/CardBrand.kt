/*
 * Lists eight card brands whose lowercase constant names serve directly as the compared text.
 */
package app.card.scanner.model

/**
 * Brand names as printed on cards. The scanner compares each name with a line lowercased.
 */
enum class CardBrand {
    visa,
    mastercard,
    maestro,
    rupay,
    amex,
    discover,
    diners,
    jcb
}
