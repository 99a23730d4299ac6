package dalrora.pages;

import com.brinetro.eds.fs.jdbmmod.dalrora.BlockIo;

/**
 * Maps a block id to its page slot: ids 18 to 27 share slot 0, and 38 gives slot 2. Ids above 4087
 * fall past the 407 slots. A slot's Page is built with the slot's first id (18 for slot 0).
 */
public final class PageDirectory extends RecordManagerBase
{
    public final Page[] pages = new Page[407];

    public PageDirectory(BlockIo blockIO)
    {
        super(blockIO);
    }

    public Page getPage(short blockId) {
        int pageIdx = (blockId - 18) / 10;
        if(pages[pageIdx] == null) {
            pages[pageIdx] = new Page(io, (short) (18 + pageIdx * 10), 0);
        }
        return pages[pageIdx];
    }
}
