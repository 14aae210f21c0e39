/*
 * A mutable bean holding a category's id, name and product count; every field starts at Java's
 * default (0 or null), and each setter simply overwrites its field.
 */
package com.calravio.app;

/**
 * A category of products, with its name in one language
 */
public class Category
{
    private int id;

    private String name;

    private int numberOfProducts;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getNumberOfProducts()
    {
        return numberOfProducts;
    }

    public void setNumberOfProducts(int numberOfProducts)
    {
        this.numberOfProducts = numberOfProducts;
    }
}
