package net.minecraft.util;

/**
 * Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: one line of text as Font.m_92923_
 * splits it. The stand-in's lines give their plain text through toString().
 */
public interface FormattedCharSequence {
}
