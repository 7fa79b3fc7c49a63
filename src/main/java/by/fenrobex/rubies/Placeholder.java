package by.fenrobex.rubies;

public final class Placeholder {
}
