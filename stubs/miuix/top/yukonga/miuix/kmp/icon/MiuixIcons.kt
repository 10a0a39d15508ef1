// Stand-in for the miuix UI library (top.yukonga.miuix.kmp): the icon holder object.
package top.yukonga.miuix.kmp.icon

object MiuixIcons
