package net.minecraft;

/** Stand-in for Minecraft's net.minecraft.ReportedException: only the members Elaris uses. */
public class ReportedException extends RuntimeException {
}
