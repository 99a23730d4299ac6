/*
 * Base for format parsers that route parsed items into metadata directories. It keeps a current
 * directory and a stack of earlier ones. setHandler creates a directory, adds it to the owner and
 * pushes the previous current one. popHandler restores the most recently pushed one. getHandler
 * decides where items go when nothing is current. Subclasses supply seeking and per-entry parsing.
 */
package parsing;

import java.io.IOException;
import java.util.Set;
import java.util.Stack;

import directory.DefaultDirectory;
import directory.MetadataDirectory;

import metadata.Metadata;

import reader.SequentialReader;

public abstract class ParseHandler
{
    public ParseHandler(Metadata metadata, MetadataDirectory firstDirectory)
    {
        owner = metadata;
        fallback = firstDirectory;
    }

    public abstract boolean skipTo(int seekPosition);

    public abstract boolean parseEntry(
            int entryType, Set itemNames,
            int entrySize, SequentialReader entryReader, int itemStartType, int entryNameLength) throws IOException;

    public void popHandler()
    {
        // Popping an empty stack leaves current null, so the next getHandler falls back to a
        // DefaultDirectory.
        current = stack.empty() ? null : stack.pop();
    }

    public void addItem(String itemName)
    {
        // Going through getHandler means an item added while nothing is current lands in a
        // DefaultDirectory, which may be created here.
        getHandler().items.add(itemName);
    }

    public final MetadataDirectory getHandler()
    {
        if(current != null)
            return current;
        // An existing DefaultDirectory is returned without becoming current. With current null and
        // one already in the owner, every call returns it and current stays null.
        DefaultDirectory defaultDir = (DefaultDirectory) owner.getFirstDirectoryOfType(DefaultDirectory.class);
        if (defaultDir != null)
            return defaultDir;
        // setHandler creates the DefaultDirectory, adds it to owner.directories and makes it
        // current, so later calls return it from the first check.
        setHandler(DefaultDirectory.class);
        return current;
    }

    public void setHandler(Class<? extends MetadataDirectory> handlerClass)
    {
        MetadataDirectory newHandler;
        try
        {
            // newInstance needs an accessible no-argument constructor. Its checked failures are
            // rethrown as RuntimeException.
            newHandler = handlerClass.newInstance();
        }
        catch (InstantiationException e)
        {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }

        if (current == null)
        {
            // With nothing current, the constructor's fallback reference is cleared instead of
            // being pushed, so popping back never returns to it.
            if (fallback != null)
            {
                fallback = null;
            }
        }
        else
        {
            stack.push(current);
        }

        current = newHandler;
        // Each new handler joins owner.directories at once, so popping it later does not remove
        // its items from the result.
        owner.directories.add(current);
    }

    public final Metadata owner;
    public MetadataDirectory current;
    public MetadataDirectory fallback;
    public final Stack<MetadataDirectory> stack = new Stack<MetadataDirectory>();
}
