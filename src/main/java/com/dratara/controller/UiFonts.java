/*
 * Loads the packaged multilingual font once, when the class initializes, and picks a font for each
 * text shown in Swing labels and buttons. forText chooses between a Latin face, the packaged font
 * and the platform logical font. apply walks a component tree, sets that choice on each component
 * and attaches a listener so labels and buttons switch fonts when their text changes.
 * installDefaults puts the packaged font into every font default of the look and feel.
 */
package com.dratara.controller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/** Loads and applies the Noto CJK font carried inside the application JAR. */
final class UiFonts {
  private static final Font BASE = load();
  private static final Font LATIN = new Font("Segoe UI", Font.PLAIN, 14);
  /** Platform logical font used for text the packaged font cannot display. */
  private static final Font LOGICAL = new Font("Dialog", Font.PLAIN, 14);
  private static final Object TEXT_FONT_BINDING = new Object();

  private UiFonts() {}

  private static Font load() {
    try (InputStream input = UiFonts.class.getResourceAsStream("/fonts/NotoSansCJKsc-Regular.otf")) {
      if (input == null) {
        throw new IllegalStateException("Packaged UI font is missing");
      }
      Font font = Font.createFont(Font.TRUETYPE_FONT, input);
      // Registering makes the font available by family name to later Font lookups.
      GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
      return font;
    } catch (Exception error) {
      // Any failure is thrown from the static initializer, so the class cannot be used without the
      // font.
      throw new IllegalStateException("Cannot load the packaged multilingual UI font", error);
    }
  }

  static Font font(int style, float size) {
    return BASE.deriveFont(style, size);
  }

  /** Keeps text below U+0300 in the Latin face and uses Noto only where required. */
  static Font forText(String text, int style, float size) {
    Font latin = LATIN.deriveFont(style, size);
    boolean basic = text != null && text.codePoints().allMatch(point -> point < 0x300);
    // Example: plain ASCII text that the Latin face can show stays Latin; null text, or text with
    // a character at or above U+0300, goes to the packaged font, and if that font cannot show
    // every character the logical font is used instead.
    if (basic && latin.canDisplayUpTo(text) < 0) {
      return latin;
    }
    Font noto = BASE.deriveFont(style, size);
    if (text != null && noto.canDisplayUpTo(text) >= 0) {
      return LOGICAL.deriveFont(style, size);
    }
    return noto;
  }

  /**
   * Loads the message bundle without falling back to the default locale.
   */
  static ResourceBundle messages(Locale locale) {
    return ResourceBundle.getBundle(
        "messages.Messages", locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
  }

  /** Replaces every default font in the active L&F with the packaged font, keeping style and size. */
  static void installDefaults() {
    for (Object key : Collections.list(UIManager.getDefaults().keys())) {
      Object value = UIManager.get(key);
      if (value instanceof Font font) {
        // Wrapping the font in FontUIResource keeps it marked as a look-and-feel default, so
        // components can still replace it when their UI is updated.
        UIManager.put(key, new FontUIResource(font(font.getStyle(), font.getSize2D())));
      }
    }
  }

  static void apply(Component component) {
    Font current = component.getFont();
    String text = component instanceof JLabel label ? label.getText()
        : component instanceof AbstractButton button ? button.getText() : null;
    if (current != null) {
      // Sizes are raised to at least 13, so an 11-point label becomes 13-point; a component
      // without a font is left unchanged.
      component.setFont(forText(text, current.getStyle(), Math.max(13f, current.getSize2D())));
    }
    watchText(component);
    if (component instanceof JComponent jComponent) {
      jComponent.putClientProperty(RenderingHints.KEY_TEXT_ANTIALIASING,
          RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) {
        apply(child);
      }
    }
  }

  /** Re-picks the font whenever a label's or button's text changes. */
  private static void watchText(Component component) {
    if (!(component instanceof JComponent label)
        || !(component instanceof JLabel || component instanceof AbstractButton)
        || Boolean.TRUE.equals(label.getClientProperty(TEXT_FONT_BINDING))) {
      return;
    }
    // The client-property flag stops repeated apply calls from attaching a second text listener to
    // the same component.
    label.putClientProperty(TEXT_FONT_BINDING, Boolean.TRUE);
    label.addPropertyChangeListener("text", event -> {
      Font current = label.getFont();
      if (current == null) {
        return;
      }
      String text = label instanceof JLabel jLabel ? jLabel.getText()
          : ((AbstractButton) label).getText();
      Font preferred = forText(text, current.getStyle(), current.getSize2D());
      if (!preferred.equals(current)) {
        label.setFont(preferred);
        // The font is set only when it changes, and revalidate lets the parent lay out again
        // because the new font can change the preferred size.
        label.revalidate();
      }
    });
  }
}
