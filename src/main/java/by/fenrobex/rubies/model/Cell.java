package by.fenrobex.rubies.model;

/**
 * Клетка игрового поля: значение и позиция.
 */
public class Cell implements Cloneable {

    private int value;
    private int position;


    public Cell(int value, int position)
    {
        this.value = value;
        this.position = position;
    }


    public int getPosition()
    {
        return position;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Совпадает ли значение с другой клеткой; отсутствующая клетка подходит к любой.
     * 
     * @param another другая клетка
     * @return true, если another == null или значения равны
     */
    public boolean matches(Cell another)
    {
        return another == null || value == another.getValue();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality and hash use the value only, so cells that differ in position are equal.
        return obj instanceof Cell && ((Cell) obj).getValue() == getValue();
    }

    @Override
    public int hashCode()
    {
        return getValue();
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }

    /**
     * Returns the same instance, so Board.clone shares cells. No method here changes a cell after
     * construction.
     */
    protected Cell clone()
    {
        return this;
    }
}
