package org.soldavio.strikecom.adapter.report

/**
 * Тип диаграммы
 */
enum class CharType{
    Horizontal, // горизонтальная диаграма
    Bar, // гистограмма
    Pie // круговая диаграмма
}
